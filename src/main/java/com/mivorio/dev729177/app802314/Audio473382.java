/*
 * Runs one soundboard screen: a fixed list of tracks from resource arrays is shown in a
 * RecyclerView and played through a bound audio service. A second bound service caches downloaded
 * tracks. When the list is expandable, loading, expanding and saving go to a playlist-manager
 * service, and its broadcasts hand back the new Playlist, which is attached to the audio service
 * and redrawn. Context-menu actions set a track as ringtone, notification or alarm sound after the
 * write-settings and storage permissions, share a description, show track details through two
 * managed dialogs, or drive caching. onStart binds the services and registers local receivers, and
 * onStop undoes both, so most members check for null services before use.
 */
package com.mivorio.dev729177.app802314;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one soundboard; it handles the transport buttons itself and receives row clicks and
 * per-row context-menu creation from PlaylistAdapter.
 */
public class Audio473382 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean							sFirstRun					= true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable consults
	 * it.
	 */
	private static MivorioActivity.ActivityState	parentChecker				= new MivorioActivity.ActivityState();
	/**
	 * Set when the audio service binding connects and cleared in onDestroy; nearly every use is
	 * guarded by a null check because the binding can arrive after the UI asks for it.
	 */
	private AudioService							audioService;
	private AudioServiceReceiver					audioServiceReceiver;
	/**
	 * True once bindService accepted the cache binding in onStart or the connection reported in;
	 * onStop uses it to decide whether to unbind.
	 */
	private boolean									cacheServiceBound;
	private AudioCacheService						audioCacheService;
	private SetRingtoneReceiver						setRingtoneReceiver;
	private PlaylistManagerReceiver					playlistManagerReceiver;
	private LocalBroadcastManager					localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync is
	 * kept referenced here.
	 */
	private CacheSyncTask							cacheSyncTask;
	private View									trackInfoView;
	/**
	 * Vertical scroll of the track-details text; saved in onSaveInstanceState from the live view
	 * and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int												trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of dialog 2; they are filled by the fetch callbacks,
	 * read in onPrepareDialog and carried across recreation in the instance-state bundle.
	 */
	String											trackInfoTitle;
	String											trackInfoAlbum;
	String											trackInfoArtist;
	String											trackInfoYear;
	String											trackInfoShoutcast;
	String											trackInfoDescription;
	/**
	 * Track whose details are being fetched; non-null means dialog 3 is pending, which is why it
	 * is saved as a Parcelable and used on restore to decide the loading age.
	 */
	AudioItem										trackInfoItem;
	/**
	 * The running details fetch; kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	TrackInfoTask									trackInfoTask;
	/**
	 * Volatile because the metadata error callback may write it off the UI thread; holds the
	 * stream URI whose last fetch failed with status -1 or -3, so isNewHtml can skip refetching
	 * it.
	 */
	volatile String									lastBadHtml;
	/**
	 * Whether the track arrays need the playlist manager to expand them; decides between loading
	 * or expanding and building the list in place, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean									playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the list are ready; consumed by the
	 * service connection or refreshList.
	 */
	private boolean									pendingAutoPlay;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
	 * and onUserLeaveHint leave playback running across a configuration change.
	 */
	private boolean									retainingInstance;
	protected RecyclerView							recyclerView;
	protected LinearLayoutManager					layoutManager;
	/**
	 * Refresh item from the options menu; null until the menu is built or when refreshing is not
	 * offered.
	 */
	private MenuItem								refreshMenuItem;
	/**
	 * Remembers a request to show the refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean									refreshActionPending;
	/**
	 * Whether the refresh item is offered at all; true when the list is expandable.
	 */
	private boolean									refreshNeeded;
	boolean											showingTrackInfo;
	private Playlist								playlist;
	private PlaylistLoader							pendingLoader;
	private SeekBar									seekBar;
	private TextView								currentTimeView;
	private TextView								trackTitleView;
	private int										toolbarColor;
	private String									statusText;
	/**
	 * Passed to AppConfig.getAppName when a share text falls back to the app name.
	 */
	int												defaultNameIndex			= -1;
	/**
	 * Ringtone request waiting for a permission result; -1 in both fields means none. The type is
	 * 1, 2 or 3 and also serves as the permission request code.
	 */
	private int										pendingRingtoneType			= -1;
	private int										pendingTrackIndex			= -1;
	private PlayerType								playerType					= PlayerType.STREAM;
	private Toast									toast						= null;
	private int										unusedFlagsW				= 0xdfffffff;
	private int										unusedFlagsX				= 0xdfffffff;
	/**
	 * serviceBound reflects the audio connection callback; serviceStarted records that bindService
	 * was already called, so onStart does not bind twice before the callback arrives.
	 */
	private boolean									serviceBound				= false;
	private boolean									serviceStarted				= false;
	/**
	 * These flags decide which context-menu entries are added and whether their handlers act.
	 */
	private boolean									ringtoneAllowed				= true;
	private boolean									notificationSoundAllowed	= true;
	private boolean									alarmSoundAllowed			= true;
	private boolean									shareAllowed				= false;
	private boolean									shareMenuVisible			= false;
	private boolean									timeBlinkVisible			= false;
	/**
	 * Created with the activity, which Android builds on the main thread, so posted runnables run
	 * on the UI thread; used to swap dialogs from fetch callbacks.
	 */
	private final Handler							mainHandler					= new Handler();
	/**
	 * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int										displayRotation				= -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none, and it is cleared once used.
	 */
	private int										autoPlayTrack				= -1;

	/**
	 * Adopts the bound audio service and reconciles its playlist with this activity's list before
	 * any pending auto-play runs.
	 */
	private ServiceConnection	audioServiceConnection	= new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			PlaylistAdapter adapter;

			// The binder carries a reference to the service; the result may be null, which the
			// check below handles.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentList;
				currentList = audioService.getPlaylist();
				// A service already playing this same playlist keeps its own instance, so its
				// current index and state are preserved and the adapter is pointed at it.
				if (currentList != null && currentList.size() != 0) {
					// Keep the list the service is already playing if it is the same playlist
					if (playlist.isSamePlaylist(currentList)) {
						playlist = currentList;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentList);
					}
				} else {
					// No playlist. Set to our current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack index wins over the generic auto-play request and
				// clears both, so a track is never started twice.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};
	/**
	 * Adopts the cache service, points it at this activity's cache file and then starts a
	 * background sync of cache entries against the list.
	 */
	private ServiceConnection	cacheServiceConnection	= new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheServiceBound = true;
			// Associate the playlist with the cache service
			audioCacheService.requestMergeAndDelete("audio_cache.dat");
			audioCacheService.selectFile("Audio473382_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio473382.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Note: Does not get called if the service binding is released first
			cacheServiceBound = false;
			// Drops any loader waiting on the cache service, since that service is gone.
			pendingLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible; the flag is toggled
	 * after applying it, so consecutive ticks alternate.
	 */
	private BlinkTimer			timeBlinker				= new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself every 1000
	 * ms while the service is playing; once playback stops, the chain ends until something posts
	 * it again.
	 */
	private Runnable			progressUpdater			= new Runnable() {
		@Override
		public void run() {
			int position;

			if (audioService == null || seekBar == null)
				return;
			position = audioService.getPosition();
			// getPosition returns -1 when there is no position; the label then shows 0:00 instead
			// of formatting a negative time.
			if (position != -1) {
				seekBar.setProgress(position);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	public Audio473382() {
		super();
	}

	/**
	 * Builds the "listening to" share text for one item. Example: title Song, artist Band, no
	 * album, year 1999 gives "Song (Band, 1999)"; a remote item then gets a space and its URI
	 * appended. With no title the URI alone is used, and a null item yields the format applied to
	 * an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String s;
			String album;
			String year;
			String artist;
			String title;
			boolean hasTitle;
			boolean hasArtist;
			boolean hasAlbum;
			boolean hasYear;

			artist = item.artist;
			title = item.title;
			album = item.album;
			year = item.year;
			hasArtist = artist != null && artist.length() > 0;
			hasTitle = title != null && title.length() > 0;
			hasAlbum = album != null && album.length() > 0;
			hasYear = year != null && year.length() > 0;

			if (hasTitle) {
				description = title;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						// Album and year follow the artist with comma separators; without an
						// artist the first present field opens the parentheses without a leading
						// comma.
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					} else {
						if (hasAlbum) {
							description += album;
							if (hasYear)
								description += ", " + year;
						} else if (hasYear) {
							description += year;
						}
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else {
				s = item.uri;
				if (s != null && s.length() > 0)
					description = item.uri;
			}
		}

		// Wraps the result in the listening_to format string, so even an empty description is
		// returned formatted.
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Second permission step for setting a sound: it stores the request in the pending fields,
	 * then either acts at once or asks for storage permission with the type (1, 2 or 3) as request
	 * code, so onRequestPermissionsResult can map the answer back to a RingtoneManager type.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission to access the external storage is not granted

			// Should we show an explanation?
			boolean x = ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When Android wants a rationale, the confirm dialog comes first; OK then issues the
			// real request using the stored pending type as the request code.
			if (x) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio473382.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									return;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
			// The pending fields stay set here so the permission result handler can still use the
			// track index.
			return;
		}
		// Permission is already granted; the request codes 1, 2 and 3 map to the ringtone types
		switch (ringtoneType) {
		case 1:
			setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		// A direct call finishes the request, so the pending state is cleared to -1.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is in milliseconds and
	 * limits how old a saved file may be. The answer arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i;
		i = new Intent("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.action.LOAD", null,
				this, Audio473382_PlaylistManager.class);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473382_playlist.json");
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Fills the details fields for a live stream. With real info, the title becomes the item
	 * title, two line separators and the current song, and the stream text lists status, listeners
	 * and bitrate one per line; without it only the title and description remain.
	 */
	private void fillShoutcastInfo(AudioItem item, ShoutcastInfo sci) {
		String info;
		// Compared by reference with the shared empty instance, which is what the callers pass
		// when no fetch is made.
		if (sci != null && sci != ShoutcastInfo.empty()) {
			String eol = System.getProperty("line.separator");
			if (sci.getSongTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + sci.getSongTitle();
			else
				trackInfoTitle = item.title;
			info = getString(
					sci.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, sci.currentListeners, sci.uniqueListeners) + eol
					+ getString(R.string.metadata_peak_listeners, sci.peakListeners) + eol
					+ getString(R.string.metadata_max_listeners, sci.maxListeners) + eol
					+ getString(R.string.metadata_bitrate, sci.bitrate);
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		// Streams have no tag data, so artist, album and year are cleared to hide those sections
		// in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the stream metadata callback; it clears the pending-fetch state at once and
	 * posts the dialog swap (remove progress dialog 3, fill fields, show details dialog 2) to the
	 * UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != mainHandler) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillShoutcastInfo(item, sci);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the current playlist and shared
	 * preferences, where getRepeatMode reads it back by name. A null or empty message skips the
	 * toast; otherwise one Toast is reused so rapid taps replace its text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity",
				MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a following getRepeatMode sees the new value.
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(statusMessage);
				toast.show();
			}
		}
	}
	/**
	 * Both buttons use the same listener, which tells them apart by the which argument; cancelling
	 * goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
		AlertDialog d = b.create();
		d.show();
	}
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the path the cache service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	/**
	 * True when the URI is non-null and differs from the last URI whose metadata fetch failed, so
	 * a failing stream is not fetched again and gets empty info instead.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew;
		boolean hasHtml;
		hasHtml = html != null;
		isNew = hasHtml && !html.equals(lastBadHtml);
		return isNew;
	}
	/**
	 * First permission step for setting a sound on systems that gate system settings: it stores
	 * the request and, on OK, opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult checks again on return.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * Hands a freshly loaded or expanded list to the audio service. If the service holds a list
	 * that neither matches the current one nor is the same playlist as the new one, the service is
	 * left untouched; otherwise the new list inherits the current track position and player state
	 * before being set.
	 */
	private void attachPlaylistToService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentList;
			currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.checkState();
				if (!currentList.matches(playlist)) {
					if (!currentList.isSamePlaylist(newList))
						return;
					int position;
					position = currentList.getCurrentIndex();
					// The service's stored index is trusted only if it still points at the item
					// actually playing; otherwise the item is searched in the new list, first as
					// an item and then by URI, with -1 when not found.
					if (position == -1 || !AudioItem
							.areSame(currentList.getItem(position), audioService.getCurrentItem())) {
						// The current position is based on the current track, not the persistent file
						AudioItem item;
						item = audioService.getCurrentItem();
						if (item != null) {
							position = newList.indexOf(item);
							if (position == -1)
								position = newList.indexOfUri(item.uri);
						} else {
							position = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list at its own current
					// position.
					if (newList.isValidIndex(position)) {
						// A position has been specified so start at that track
						newList.setCurrentIndex(position);
					}
				}
				// The player state is copied whenever the service already had a list, whether or
				// not the index was carried over.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 1;
		}
	}
	/**
	 * Keeps the text in statusText so onSaveInstanceState can carry it across recreation, and
	 * looks the title view up lazily since onStop clears it.
	 */
	private void showStatusText(String message) {
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}
	/**
	 * Makes index current in the local list, then asks the service to play it with the index as an
	 * extra. Requires recyclerView from onCreate; nothing is started when the adapter has no item
	 * there or the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		Intent intent;
		PlaylistAdapter adapter;
		String action;

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			action = audioService.getPlayAction();
			intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", index);
			startService(intent);

			// Reset the track title view so it is looked up again
			trackTitleView = null;

			// Binding with the same intent reconnects the service if the connection was lost;
			// serviceStarted prevents a second bind from onStart.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Final step for setting a sound: it checks, in order, mounted external storage, a playlist, a
	 * valid item, that the item is not a live stream and phone support for ringtones, showing a
	 * toast and stopping at the first failure. The actual work goes to SetRingtoneService, which
	 * reports back through the broadcasts SetRingtoneReceiver listens to.
	 */
	private void setTrackAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index))
			item = playlist.getItem(index);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// On a wi-fi only device the ringtone type is not available
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, and every caller in
	 * this class passes one of the three constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}


	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}
	/**
	 * Starts a rebuild of the list from the track resource arrays. A Playlist carrying this list's
	 * name and current modes is published to the manager first, since the service reads it from
	 * there; the manager saves the result and broadcasts PLAYLIST_EXPANDED. The refresh item shows
	 * progress until that broadcast or an expansion error collapses it.
	 */
	private void expandPlaylist() {
		Intent i;
		i = new Intent("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio473382_PlaylistManager.class);
		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.name = "Audio473382/playlist_802314_729177_473382";
		pb.addMode = Playlist.AddMode.MANUAL;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		Playlist tempPlaylist = pb.build();
		Audio473382_PlaylistManager.setCurrentPlaylist(tempPlaylist);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio473382_track_files);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio473382_track_titles);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio473382_track_descriptions);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio473382_track_types);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473382_playlist.json");
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		expandRefreshAction();
	}
	/**
	 * Creates the adapter on first use or swaps in the current list, then scrolls to the row saved
	 * by saveListIndex (default 0). Pending auto-play then runs only when the service is stopped,
	 * or paused on a different playlist, so a track already playing here is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473382));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
		if (playlist == null || audioService == null)
			return;
		if (autoPlayTrack >= 0) {
			boolean tempIsPlayingThisPlaylist;
			tempIsPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !tempIsPlayingThisPlaylist)) {
				playTrack(autoPlayTrack);
			}
			// The explicit track request is cleared even when nothing was started, so it fires at
			// most once.
			autoPlayTrack = -1;
		} else {
			if (!pendingAutoPlay)
				return;
			// See if any track is playing
			boolean tempIsPlayingThisPlaylist;
			tempIsPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused()
					&& !tempIsPlayingThisPlaylist))
				playTrack(0);
		}
		pendingAutoPlay = false;
	}
	/**
	 * Reads the mode saved by setRepeatMode, defaulting to OFF; the name is stored with name(), so
	 * valueOf round-trips it. The playlist and service are consulted only when no preferences
	 * object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity",
				MODE_PRIVATE);
		if (null != prefs)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		// If repeat mode has not been saved, get it from the playlist. If that's not available, get it from the service
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	/**
	 * Shuffle mode is not read from preferences; the value begins as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// If shuffle mode has not been saved, get it from the playlist. If that's not available,
		// get it from the service
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row under listIndex in this activity's preferences for
	 * refreshList; when no row is fully visible, NO_POSITION (-1) is stored as 0.
	 */
	private void saveListIndex() {
		// Save the list position
		int first;
		if (layoutManager != null) {
			first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
				first = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					editor.commit();
				}
			}
		}
	}
	/**
	 * True only when the service is bound and its playlist is the same playlist as this
	 * activity's; transport buttons and broadcasts branch on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * System settings writes became a separate grant at API 23 (Android 6.0), so only there is the
	 * runtime check made.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		// assume that WRITE_SETTINGS is liberally granted on older OS versions
		return true;
	}
	private boolean hasPhoneService() {
		TelephonyManager tm;
		boolean hasPhone;
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		hasPhone = tm == null;   // No phone service found
		if (!hasPhone) {
			// Still might be non-phone
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				hasPhone = true;
		}

		return hasPhone;
	}
	/**
	 * If the menu is not built yet, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActionPending = false;
		} else {
			refreshActionPending = true;
		}
	}
	/**
	 * Always clears the pending flag, so progress requested before the menu existed is dropped
	 * too.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionPending = false;
	}
	/**
	 * Publishes the current list to the manager before starting it, since the service saves that
	 * instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.action.SAVE",
				null, this, Audio473382_PlaylistManager.class);
		i.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473382_playlist.json");
		Audio473382_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Builds the long-press menu for one row; every entry uses the row position as its item id,
	 * which onContextItemSelected reads back as the track index.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		//
		// The item ID is the position in the list; the group ID tells the action:
		// 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
		//
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		CacheMenu.addEntries(menu, position, audioItem, R.string.audio_context_menu_cancel_download);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio473382_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// The static checker is shared by every instance of this activity.
		return Audio473382.parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Request 50 is the return from the write-settings screen; if the grant now holds, the stored
	 * request resumes with the storage-permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: // write settings permission for setting a ringtone
			if (!canWriteSettings()) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the transport buttons. Play hands the local list to the service and starts the
	 * list's current index (0 without a list); prev and next go to the service only when it is
	 * playing this playlist, otherwise they just move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		int id;

		if (v == null)
			return;

		id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int track_index = 0;
				if (playlist != null) {
					track_index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", track_index);
				intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String statusMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String statusMessage = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving it
			// and toasting the new state.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF: {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String statusMessage = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, statusMessage);
			}
				break;
			case ONE_TRACK: {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				String statusMessage = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, statusMessage);
			}
				break;
			case ALL_TRACKS: {
				repeatMode = Playlist.RepeatMode.OFF;
				String statusMessage = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, statusMessage);
			}
				break;
			}
		}
	}
	/**
	 * Dispatches context-menu choices by group id, with the item id as track index. An id of -1
	 * goes to the base class. Ringtone-type groups start at the write-settings step when that
	 * grant is missing, otherwise at the storage-permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem audioItem;
		int id;

		id = menuItem.getItemId();
		if (id == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
		case 1: // ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(1, id);
				else
					requestWriteSettingsPermission(1, id);
			}
			return true;
		case 2: // notification sound
			if (notificationSoundAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(2, id);
				else
					requestWriteSettingsPermission(2, id);
			}
			return true;
		case 3: // alarm sound
			if (alarmSoundAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(3, id);
				else
					requestWriteSettingsPermission(3, id);
			}
			return true;
		case 4: { // share
			Intent intent;
			if (shareAllowed) {
				intent = null;
				if (null != playlist) {
					audioItem = playlist.getItem(id);
					String description;
					if (null != audioItem) {
						description = describeTrack(audioItem);
						// Falls back to the app name when the description is empty.
						if (description.length() == 0) {
							description = getString(R.string.listening_to,
									AppConfig.getAppName(this, defaultNameIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (null != intent) {
					startActivity(intent);
					return true;
				}
			}
			return true;
		}
		case 6: { // show track details
			if (null != playlist) {
				audioItem = playlist.getItem(id);
				if (null != audioItem) {
					// The item is stored before showDialog(3) because onPrepareDialog reads
					// trackInfoItem to start the fetch.
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		case 11: { // play and cache
			if (null != playlist) {
				audioItem = playlist.getItem(id);
				if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code so it is not merged with an
					// earlier one for another track; the inner load intent gets its own code for
					// the same reason.
					int requestCode = IdGenerator.next();
					Playlist tempPlaylist = playlist;
					String title = audioItem.title;
					Intent i;

					i = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, this,
							SoundboardService.class);
					i.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", id);
					i.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
					if (tempPlaylist != null)
						i.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", tempPlaylist.id);
					i.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX",
							Audio473382_PlaylistManager.getActionPrefix());
					if (null != title && !title.isEmpty())
						i.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);
					Intent intent = Audio473382_PlaylistManager.createLoadIntent(this, "Audio473382_playlist.json");
					i.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), intent, 0));
					PendingIntent onPlayIntent = PendingIntent.getService(this, requestCode, i, 0);
					if (null == onPlayIntent) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service downloads and then fires onPlayIntent; without the
					// binding, the same request goes to the cache service as a DOWNLOAD intent
					// with autoplay set.
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true, onPlayIntent);
					} else {
						Intent i2 = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i2.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
						i2.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
						i2.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", onPlayIntent);
						startService(i2);
					}
					// Only this path and play reach the shared analytics calls after the switch;
					// the other groups return directly.
					break;
				}
			}
			return true;
		}
		case 12: { // queue for download
			if (null != playlist) {
				audioItem = playlist.getItem(id);
				if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
						return true;
					}
					Intent i = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
					i.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
					startService(i);
					return true;
				}
			}
			return true;
		}
		case 13: { // refresh cached file
			if (null != playlist && audioCacheService != null) {
				audioItem = playlist.getItem(id);
				if (null != audioItem) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		}
		case 14:
		case 15: // play
			playTrack(id);
			break;
		case 16: { // pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
		}
		case 17: { // stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
		}
		case 18: { // restart
			boolean succeeded = false;
			RecyclerView.Adapter adapter;
			if (audioService != null && playlist != null) {
				// See if the selected track is playing
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Stop, then set position
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(id), 0);
					succeeded = true;
				} else if (audioCacheService != null) {
					// Just change the cache position
					audioCacheService.setProgress(playlist.getUri(id), 0);
					succeeded = true;
				}
				if (succeeded) {
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		}
		case 19: { // remove from cache
			if (null != playlist) {
				audioItem = playlist.getItem(id);
				if (null != audioItem) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent i = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
					startService(i);
					return true;
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	/**
	 * Sets up the list view, restores saved dialog and refresh state, and then obtains the
	 * playlist. When the manager is idle, an expandable list is loaded from the saved file; other
	 * lists are built at once from the resource arrays. When the manager is still busy, its
	 * broadcast will supply the list, and only the refresh progress is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio473382_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingTrackInfo;
		showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still running at save time also counts as showing details, so the playlist
			// is loaded fresh below.
			showingTrackInfo = showingTrackInfo || trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);
			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent;
		intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so a recreation after
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Audio473382_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio473382_track_types,
					R.array.Audio473382_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge;
				// 24 * 3600 * 1000 = 86,400,000 ms, one day; when details were being shown, 0 is
				// passed instead.
				maxAge = 24 * 3600 * 1000; // One day
				if (this.showingTrackInfo || showingTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander pb;
				pb = new Playlist.PlaylistExpander(this);
				pb.name = "Audio473382/playlist_802314_729177_473382";
				pb = pb.addTracks(this, R.array.Audio473382_track_files, R.array.Audio473382_track_titles,
						R.array.Audio473382_track_descriptions, R.array.Audio473382_track_types);
				pb.addMode = Playlist.AddMode.MANUAL;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();
				playlist = pb.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio473382_track_types,
						R.array.Audio473382_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Restore the refresh button animation while the playlist is still expanding
			if (Audio473382_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm;
		Display display;
		// Records the starting rotation for onPause's rotation check.
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if (null != display)
			displayRotation = display.getRotation();

	}
	/**
	 * Builds the two managed dialogs: 2 shows track details and keeps its inflated view in
	 * trackInfoView for onPrepareDialog and scroll saving, and 3 is the indeterminate progress
	 * shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 2: { // track details
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Closing the details dialog by either button or cancel clears the
							// flag so it is not restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		case 3: { // getting track info
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog(3) builds it anew and starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return d;
		}
		}
		return super.onCreateDialog(id);
	}
	/**
	 * Share stays only when shareMenuVisible; refresh stays only when refreshNeeded, and then any
	 * progress requested earlier is started on the new item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem mi;
			mi = menu.findItem(R.id.share);
			if (null != mi) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != mi) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionPending) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Stops playback on a real destroy; a destroy following a retained configuration change keeps
	 * playing. Any running details fetch is cancelled.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance
				&& audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Handles the options menu; items it does not mark handled go to the base class. Share prefers
	 * the service's now-playing text (plus the URI for remote items) and otherwise describes the
	 * list's current item, falling back to the app name when nothing is found.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh: {
			saveListIndex();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				String statusMessage = null;
				setRepeatMode(repeatMode, statusMessage);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				String statusMessage = null;
				setRepeatMode(repeatMode, statusMessage);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String statusMessage = null;
				setRepeatMode(repeatMode, statusMessage);
				handled = true;
			}
			break;
		case R.id.share: {
			boolean playingThisPlaylist;
			AudioItem audioItem;
			String description;
			description = "";
			playingThisPlaylist = audioService != null
					&& audioService.hasTrack();
			if (playingThisPlaylist) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					// The no_track placeholder is not worth sharing, so it leaves the description
					// empty.
					if (!title.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, title);
				}
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += audioItem.uri;  // Link
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem pli = playlist.getCurrentItem();
					description = describeTrack(pli);
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppConfig.getAppName(this, defaultNameIndex));
			}
			Intent localIntent = new Intent(Intent.ACTION_SEND);
			localIntent.setType("text/plain");
			localIntent.putExtra("android.intent.extra.TEXT", description);
			startActivity(localIntent);
			handled = true;
		}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (handled == false) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}
	/**
	 * Stops playback when leaving while the rotation is unchanged; if rotation moved, for example
	 * from 0 at onCreate to 1 now, this is taken as an orientation change and playback continues.
	 * It also saves the list position and clears the retain flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm;
			Display display;
			wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
			if (null != display) {
				int rotation = display.getRotation();
				// Keep playing across an orientation change
				if (displayRotation == rotation) {
					Intent intent;
					String action = audioService.getStopAction();
					intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListIndex();

		retainingInstance = false;
	}
	/**
	 * Fills dialogs each time they are shown. For 2, each section (artist, album, year, stream,
	 * description) shows its heading, line and text only when its field is non-empty, otherwise
	 * all three are hidden. For 3, it starts the fetch that will replace the progress dialog with
	 * dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		int viewID;

		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				String text = null;
				TextView tv;
				viewID = R.id.title_text;
				tv = (TextView) trackInfoView.findViewById(viewID);
				if (tv != null) {
					text = trackInfoTitle;
					if (text == null || text.length() <= 0)
						text = getString(R.string.track_has_no_title);
					tv.setText(text);
				}

				viewID = R.id.artist_heading;
				View heading = trackInfoView.findViewById(viewID);
				viewID = R.id.artist_line;
				View line = trackInfoView.findViewById(viewID);
				viewID = R.id.artist_text;
				tv = (TextView) trackInfoView.findViewById(viewID);
				text = trackInfoArtist;
				if (text != null && text.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(text);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewID = R.id.album_heading;
				heading = trackInfoView.findViewById(viewID);
				viewID = R.id.album_line;
				line = trackInfoView.findViewById(viewID);
				viewID = R.id.album_text;
				tv = (TextView) trackInfoView.findViewById(viewID);
				text = trackInfoAlbum;
				if (text != null && text.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(text);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewID = R.id.year_heading;
				heading = trackInfoView.findViewById(viewID);
				viewID = R.id.year_line;
				line = trackInfoView.findViewById(viewID);
				viewID = R.id.year_text;
				tv = (TextView) trackInfoView.findViewById(viewID);
				text = trackInfoYear;
				if (text != null && text.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(text);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewID = R.id.shoutcast_heading;
				heading = trackInfoView.findViewById(viewID);
				viewID = R.id.shoutcast_line;
				line = trackInfoView.findViewById(viewID);
				viewID = R.id.shoutcast_text;
				tv = (TextView) trackInfoView.findViewById(viewID);
				text = trackInfoShoutcast;
				if (text != null && text.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(text);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				viewID = R.id.description_heading;
				heading = trackInfoView.findViewById(viewID);
				viewID = R.id.description_line;
				line = trackInfoView.findViewById(viewID);
				viewID = R.id.description_text;
				tv = (TextView) trackInfoView.findViewById(viewID);
				text = trackInfoDescription;
				if (text != null && text.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(text);
						tv.setVisibility(View.VISIBLE);
						viewID = R.id.scrollview;
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(viewID);
						if (scrollView != null) {
							// Posted so the scroll is applied after the text has been laid out;
							// scrolling before that would be limited to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			// With no item the dialog cannot be filled, so removal and the error toast are posted
			// to run after this prepare call.
			final AudioItem item = trackInfoItem; // Local and final copy is required
			if (item == null) {
				if (null != mainHandler) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio473382.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
									.show();
						}
					});
				}
				break;
			}
			// Live streams use the stream metadata fetch unless their URI failed before; in that
			// case empty info is shown at once.
			if (item.type.isLiveStream()) {
				// Get metadata for using Shoutcast/Icecast streaming
				if (isNewHtml(item.uri)) {
					trackInfoItem = item;
					MetadataFetchTask2.MetadataCallback callback = new MetadataFetchTask2.MetadataCallback() {
						@Override
						public void onShoutcastInfo(ShoutcastInfo sci) {
							showTrackInfo(item, sci);
						}
						@Override
						public void onMetadataError(String html, int status) {
							// Only status -3 and -1 record the URI as failed; other errors leave
							// it eligible for retry.
							switch (status) {
								case -3:
								case -1:
									lastBadHtml = html;
									break;
							}
						}
					};
					MetadataFetchTask2 task2 = new MetadataFetchTask2(callback);
					trackInfoTask = task2;

					String html;
					html = item.uri;
					task2.execute(new String[]{html});
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
				break;
			}
			trackInfoItem = item;
			// Shared callback for assets and other files: it copies any tag data into the details
			// fields, blanking them when none came back, and swaps dialog 3 for dialog 2.
			TrackInfoCallback callback = new TrackInfoCallback() {
				@Override
				public void onTrackInfo(TrackInfo ti) {
					removeDialog(3);
					trackInfoItem = null;
					trackInfoTitle = item.title;
					if (ti != null) {
						trackInfoArtist = ti.artist;
						trackInfoAlbum = ti.album;
						trackInfoYear = ti.year;
					} else {
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					trackInfoTask = null;
					showDialog(2);
				}
			};
			if (item.isAsset()) {
				// Get asset info for using asset file
				AssetInfoTask task2;
				task2 = new AssetInfoTask(callback);
				trackInfoTask = task2;
				try {
					String fileName = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					String assetName;
					// A non-empty folder prefixes the asset path, for example folder sounds and
					// uri a.mp3 give sounds/a.mp3.
					assetName = (null != folder && !"".equals(folder)) ? folder + "/" + fileName : fileName;
					AssetFileDescriptor afd = getAssets().openFd(assetName);
					task2.execute(new AssetFileDescriptor[]{afd});
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (null != mainHandler) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								trackInfoItem = null;
								trackInfoTask = null;
								trackInfoTitle = item.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			} else {
				MetadataFetchTask task3;
				task3 = new MetadataFetchTask(callback);
				trackInfoTask = task3;
				task3.execute(new String[]{item.uri});
			}
			break;
		}
		}
	}
	/**
	 * Checks the repeat submenu item matching the current mode; OFF is the default choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		Playlist.RepeatMode repeatMode;
		SubMenu submenu;
		int id;

		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			submenu = item.getSubMenu();
			if (null != submenu) {
				repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(id);
				if (null != item)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1, 2 and 3 come from setRingtoneWithPermission and carry the ringtone type; a
	 * grant resumes with the stored track index. The pending request is cleared whatever the
	 * outcome, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Returning to this activity re-syncs an expandable list: an expanded status starts a new
	 * expansion, and a saved one reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status;
			status = Audio473382_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge;
				maxAge = 1 * 24 * 3600 * 1000; // One day
				loadPlaylist(maxAge);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the destroy that follows as a configuration change, so onDestroy does not stop
	 * playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Keys must match those read in onCreate exactly. The details scroll position is taken from
	 * the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (null != trackInfoItem)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service once per start (serviceStarted guards against a second bind before
	 * the callback), binds the cache service, and registers the three local receivers; each
	 * receiver field is null-checked so none is registered twice, and onStop unregisters them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent;
			intent = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START", null,
					this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		// Register for state change broadcast from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter;
			stateFilter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter stateFilter;
			stateFilter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter stateFilter;
			stateFilter = new IntentFilter(
					"com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction(
					"com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction(
					"com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction(
					"com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
		}
	}
	/**
	 * Reverses onStart: it saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops cached views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio473382_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}
	/**
	 * A color of -1 leaves the stored toolbar color unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int index) {
		if (color != -1) {
			toolbarColor = color;
		}
	}
	/**
	 * Pressing Home or otherwise leaving the screen stops playback, unless a configuration change
	 * is retaining this instance.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance
				&& audioService.isPlaying()) {
			String action = audioService.getStopAction();
			Intent intent = new Intent(action, null, this,
					audioService.getClass());
			startService(intent);
		}
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone-set and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	/**
	 * Applies playlist-manager results. Loaded and expanded lists both replace the current one,
	 * keep the current repeat and shuffle modes, are attached to the service and redrawn; a loaded
	 * list is saved back, and an expansion ends the refresh progress. When nothing is saved, an
	 * expansion is started instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action;
			boolean samePlaylist;

			action = intent.getAction();
			samePlaylist = false;
			if ("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the list is replaced, because it compares the service's list
				// with the old one; when the service had none or the same playlist, it is given
				// the new list outright.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					samePlaylist = true;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newList;
				newList = Audio473382_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing in the saved file
				expandPlaylist();
			} else if ("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					samePlaylist = true;
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newList;
				newList = Audio473382_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				collapseRefreshAction();
			} else if ("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status;
				status = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
				if (null != status) {
					PlaylistStatus ps;
					// The status extra is the name of a PlaylistStatus constant; only an expansion
					// error needs the refresh progress collapsed.
					ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Updates the UI from audio-service broadcasts, ignoring all of them while the service plays a
	 * different playlist so another screen's progress does not show here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean tempIsPlayingThisPlaylist;

			action = intent.getAction();
			// Doesn't make sense to respond to state changes for other playlists
			tempIsPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!tempIsPlayingThisPlaylist)
				return;
			if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
				intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int position;
					// A missing position extra counts as 0.
					position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action)) {
				String s;
				s = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
				if (null != s) {
					showStatusText(s);
				}
			}
		}
	}
	/**
	 * Reconciles cache entries with files on storage and with what the service is playing, off the
	 * UI thread. The activity field must be set before execute. It returns whether any entry
	 * changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio473382 activity;

		@Override
		protected Object doInBackground(Object[] arg0) {
			boolean listChanged;
			listChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				CacheItem ci;
				CacheItem.CacheState state;
				AudioItem item1;
				AudioItem item2;
				boolean storageAvailable = NetworkState.canUseCache();
				boolean downloadAllowed = NetworkState.canDownload();
				if (activity.audioService != null) {
					boolean samePlaylist;

					// Get the current track
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// On another playlist no track here is current, so an empty item is compared
					// instead of the service's.
					if (samePlaylist)
						item1 = activity.audioService.getCurrentItem();
					else
						item1 = AudioItem.empty();
					int count;
					count = activity.playlist.size();
					// The cancel check on each pass lets onStop end a long sync early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item2 = activity.playlist.getItem(i);
						if (item2 == null)
							continue;
						String s = item2.uri;
						boolean sameTrack;
						sameTrack = item2.isSameAs(item1);
						if (activity.audioCacheService.hasEntry(s)) {
							ci = activity.audioCacheService.getCacheItem(s);
							// An entry marked downloaded whose file is gone, or whose storage is
							// unusable, is unlocked; a DOWNLOADED state not yet marked is locked
							// if its file exists, otherwise reset to NONE.
							if (ci.downloaded) {
								// Drop the cache entry if the file is no longer there
								if (!(storageAvailable && activity.cachedFileExists(ci.fileName))) {
									activity.audioCacheService.setLocked(s, false);
									listChanged = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setLocked(s, true);
								} else {
									activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}
							// Fix queued state
							state = ci.state;
							// Queued entries are downloaded again when the network allows, but
							// only cacheable, non-stream items.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								// Don't allow streams or bad URLs to be queued
								if (item2.isCacheable() && !item2.type.isLiveStream()) {
									activity.audioCacheService.download(item2.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
								// Stop playing any cached track on another playlist
								activity.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}
						// Fix current track
						if (samePlaylist && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
								}
								listChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
								listChanged = true;
							}
						}
					} // for each item
				} else { // no audio service
					int count;
					count = activity.playlist.size();
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item2 = activity.playlist.getItem(i);
						if (item2 == null)
							continue;
						String s = item2.uri;
						if (activity.audioCacheService.hasEntry(s)) {
							ci = activity.audioCacheService.getCacheItem(s);
							if (ci.downloaded) {
								if (storageAvailable && activity.cachedFileExists(ci.fileName))
									continue;
								activity.audioCacheService.setLocked(s, false);
							} else {
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (storageAvailable && activity.cachedFileExists(ci.fileName)) {
									activity.audioCacheService.setLocked(s, true);
								} else {
									activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
								}
							}
							listChanged = true;
						}
					} // for each item
				} // if audio service
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(listChanged);
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			// A cancelled sync or a missing list view skips the redraw.
			if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter;
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
