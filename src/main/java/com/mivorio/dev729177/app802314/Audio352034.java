/*
 * Activity that lists a track playlist built from resource arrays, plays tracks through a bound
 * audio service, and offers per-track actions: setting a ringtone, notification or alarm sound,
 * sharing, caching and track info. onStart binds the audio and cache services and registers local
 * broadcast receivers, and onStop undoes all of this. The playlist is either built directly from
 * the arrays or arrives asynchronously from a playlist-manager service, whose broadcasts replace
 * the playlist field and rebind the RecyclerView adapter. Track info runs from dialog 3, whose
 * onPrepareDialog starts a fetch; the fetch callback fills the info fields and opens dialog 2. A
 * requested sound change survives permission prompts in pendingRingtoneType and
 * pendingTrackPosition.
 */
package com.mivorio.dev729177.app802314;

import android.Manifest;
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

@SuppressWarnings("ConstantConditions")
public class Audio352034 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Dialog ids for showDialog and removeDialog. The helper listener classes use the literals 2
	 * and 3, so these values must stay in step with them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three values serve both as permission request codes and as the type argument that
	 * applySoundWithPermission maps to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Bundle key under which lastErrorHtml survives recreation.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	private static boolean isFirstRun = true;
	int themeColor = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private boolean isCacheBound;
	private PlaylistLoader playlistWatcher;
	private CacheSyncTask cacheSyncTask;
	/**
	 * A sound change waiting on a permission dialog or the settings screen. -1 in both fields
	 * means nothing is pending, and each exit path of the permission flow resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Playlist playlist;
	private AudioService audioService;

	private SeekBar seekBar;
	@SuppressWarnings("FieldCanBeLocal")
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * True while the track-info dialog should be shown. It is saved in the Bundle so the dialog
	 * comes back after recreation.
	 */
	boolean showingTrackInfo;
	private View infoDialogView;
	/**
	 * Item whose info is being fetched. It is saved only while non-null, and its presence makes
	 * onCreate treat dialog state as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewErrorHtml compares a track uri against this value. A match makes onPrepareDialog skip
	 * the stream fetch and show empty stream info at once.
	 */
	volatile String lastErrorHtml;
	private String statusText;
	private Toast statusToast = null;

	private int emptyScrollMarker = -536870913;
	private int emptyPositionMarker = -536870913;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Requests playback from track 0 once the service connects or the list refreshes. onCreate
	 * resets it to false.
	 */
	private boolean autoStartPending;
	/**
	 * serviceBound follows the connection callbacks. serviceStarted marks a bind already
	 * requested, so onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private int toolbarColor;
	/**
	 * Switches for the long-press entries. onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Keeps the share action on the toolbar. When false, onCreateOptionsMenu removes the share
	 * item.
	 */
	private boolean shareActionVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so it posts to the thread the activity was built on. The
	 * fetch callbacks route their dialog work through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation captured in onCreate. onPause compares the current rotation against it.
	 */
	private int displayRotation = -1;
	/**
	 * Set when a non-configuration instance is retained. While it is true, onDestroy and
	 * onUserLeaveHint do not stop playback.
	 */
	private boolean retainingInstance;

	/**
	 * Track index from the launching intent, played once both the service and the playlist are
	 * ready. -1 means none.
	 */
	private int autoPlayTrack = -1;

	private static MivorioActivity.ActivityState navigationHelper = new MivorioActivity.ActivityState();

	/**
	 * Contents of the track-info dialog. The fetch callbacks fill these fields, onPrepareDialog
	 * reads them, and they are saved and restored through the Bundle.
	 */
	int infoScrollY;
	String infoTitle;

	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * True when the refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu shows it once the item is there.
	 */
	private boolean progressRunning;
	private MenuItem refreshMenuItem;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			isCacheBound = true;

			// On each connection the shared file name goes to requestMergeAndDelete, and this
			// activity's own cache file is selected. A CacheSyncTask then reconciles cache entries
			// with the playlist.
			cacheService.requestMergeAndDelete("audio_cache.dat");
			cacheService.selectFile("Audio352034_cache.dat");
			// A new task is created for each connection, and onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio352034.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			isCacheBound = false;
			playlistWatcher = null;
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// An empty service receives this playlist. If the service holds the same playlist,
			// that live copy is adopted so the list shows the service's current index and state. A
			// different non-empty playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist oldList = audioService.getPlaylist();
				if (oldList == null || oldList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(oldList)) {
					playlist = oldList;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(oldList);
					}
				}
				// A track from the launching intent takes priority over autoStartPending. Both are
				// consumed, so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Toggles the current-time view on each tick to make it blink. blinkVisible alternates on
	 * every run.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Builds the share text as "title (album, artist, year)", leaving out blank parts, and appends
	 * the uri for remote items. Without a title it uses the uri alone. For example, title A,
	 * artist B, year 1999 and no album give "A (B, 1999)". The result is always formatted through
	 * R.string.listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					text = name + " (";
					if (haveAlbum) {
						text = text + album;
						if (haveArtist) {
							text = text + ", " + artist;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveArtist) {
						text = text + artist;
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = text + name;
				}
				// A space separates the uri only when some text comes before it.
				if (audioItem.isRemote()) {
					text = (text.length() > 0 ? (text + " ") : text);
					text = text + audioItem.uri;
				}
			} else {
				name = audioItem.uri;
				if (name != null && name.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the chosen sound at once when storage write permission is already held. Otherwise it
	 * asks for the permission, using type as the request code so onRequestPermissionsResult knows
	 * which sound to set, and keeps the position for that callback.
	 */
	private void applySoundWithPermission(final int type, final int position) {
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system says a rationale should be shown, an explanation dialog comes
				// first. Cancelling or dismissing it clears the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingRingtoneType equals the type argument
									// here, so the request code still identifies the sound.
									ActivityCompat.requestPermissions(Audio352034.this,
											new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, type);
			}
		} else {
			switch (type) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared after a direct set, so a later result callback cannot repeat it.
			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int,
	 *      java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 are the sound types from applySoundWithPermission, and a grant sets
		// that sound for pendingTrackPosition. The pending pair is cleared after every result,
		// whether granted or refused, including codes passed to the superclass.
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_SET_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed
	 * through as the maximum accepted age: onCreate uses 86400000 or 0, and onRestart uses
	 * 24*60*60*1000. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.action.LOAD",
				null, this, Audio352034_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME",
				"Audio352034_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the info fields for a live stream. With usable info, the title gets the current song
	 * after a blank line, and infoShoutcast lists status, current and unique listeners, peak, max
	 * and bitrate, one per line. Otherwise only title and description are set. Artist, album and
	 * year are always blanked.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as no
		// info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			infoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle()
					: item.title);
			shoutcastText = getString(
					info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * The dialog work is posted to mainHandler, so it runs on that handler's thread whatever
	 * thread the callback uses. infoTask and pendingItem are cleared first, so onSaveInstanceState
	 * no longer records a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_FOR_INFO);
					setShoutcastTrackInfo(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in
	 * the preferences file that getRepeatMode reads. A non-empty str is shown in one reused toast,
	 * so quick taps replace its text rather than queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String str) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev729177.app802314.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (str != null && str.length() > 0) {
			if (str != null && str.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(str);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Returns false when the cache service is unbound or the name is blank. Otherwise it checks
	 * for the file at the path the service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when html is non-null and differs from lastErrorHtml. While lastErrorHtml is null, any
	 * non-null argument counts as new.
	 */
	private boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Keeps the text in statusText so it is saved in the Bundle. The title view is looked up
	 * lazily, because onStop and playTrackAt clear the cached reference.
	 */
	private void showStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Used on API 23 and later when the app may not write system settings. OK opens the system
	 * screen for this package, and onActivityResult resumes the pending sound request on return.
	 * Cancel clears it.
	 */
	private void requestWriteSettingsPermission(final int type, int position) {
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
						startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	/**
	 * Hands newList to the audio service while keeping the playback position. When the service
	 * holds another copy of the same playlist, its current index is carried over, and the player
	 * state is copied in every case where the service had a playlist. A service playlist that
	 * neither matches the playlist field nor is the same playlist as newList is left in place.
	 */
	private void setCurrentPlaylistIfPlaying(Playlist newList) {
		if (audioService == null || newList == null) {
			return;
		}
		Playlist oldList = audioService.getPlaylist();
		if (oldList != null) {
			Playlist.checkState();
			if (!oldList.matches(playlist)) {
				if (!oldList.isSamePlaylist(newList)) {
					return;
				}
				int oldPosition = oldList.getCurrentIndex();
				// If the service's old index is -1 or no longer points at the playing item, the
				// index is searched again in newList, first by item and then by uri. For example,
				// an item that moved from index 4 to 2 resolves to 2, while an absent item gives
				// -1, which isValidIndex rejects.
				if (oldPosition == -1 || !AudioItem.areSame(oldList.getItem(oldPosition), audioService.getCurrentItem())
						) {
					int oldIndex = -1;
					AudioItem oldItem = audioService.getCurrentItem();
					if (oldItem != null) {
						oldIndex = newList.indexOf(oldItem);
						if (oldIndex == -1) {
							oldIndex = newList.indexOfUri(oldItem.uri);
						}
					}
					oldPosition = oldIndex;
				}
				if (newList.isValidIndex(oldPosition)) {
					newList.setCurrentIndex(oldPosition);
				}
			}
			newList.playerState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.playerType = 1;
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. An empty playlist
	 * carrying the name, modes and owner class is set as the manager's current playlist first. The
	 * service then fills it from the arrays and saves it to the JSON file. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast later hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent buildIntent = new Intent(
				"com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio352034_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio352034/playlist_802314_729177_352034";
		builder.addMode = Playlist.AddMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio352034_PlaylistManager.setCurrentPlaylist(builder.build());
		buildIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio352034_track_files);
		buildIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio352034_track_titles);
		buildIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio352034_track_descriptions);
		buildIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio352034_track_types);
		buildIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME",
				"Audio352034_playlist.json");
		buildIntent.putExtra(
				"com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(buildIntent);
		showRefreshProgress();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
		 *      android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the disk and the
	 * player, reading the activity's fields from the worker thread. Downloaded entries whose file
	 * is missing are unlocked. DOWNLOADED entries are locked or reset to NONE depending on whether
	 * the file exists. Stale PLAYING and STREAMING marks become STOPPED, queued items may start
	 * downloading, and the current item mirrors the player. The returned flag tells onPostExecute
	 * whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio352034 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to check, and false
			// means no redraw.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audiocacheservice = activity.cacheService;
				}
				return new Boolean(false);
			}
			// When cacheEnabled is false, every cached file is treated as missing. When apiEnabled
			// is false, queued entries are not started.
			boolean cacheEnabled = NetworkState.canUseCache();
			boolean apiEnabled = NetworkState.canDownload();
			boolean dirty = false;
			if (activity.audioService != null) {
				boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem item;
				// The service's current item is used only when the service plays this playlist.
				// Otherwise AudioItem.empty() is compared instead.
				if (playlistActive) {
					item = activity.audioService.getCurrentItem();
				} else {
					item = AudioItem.empty();
				}
				int count = activity.playlist.size();
				// isCancelled is checked on each step, so cancelling from onStop ends the loop
				// early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem playlistItem = activity.playlist.getItem(i);
					if (playlistItem != null) {
						String audioCacheKey = playlistItem.uri;
						boolean isCurrent = playlistItem.isSameAs(item);
						if (activity.cacheService.hasEntry(audioCacheKey)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(
									audioCacheKey);
							if (cacheItem.downloaded) {
								boolean hasFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!hasFile) {
									activity.cacheService.setLocked(audioCacheKey, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (hasFile) {
									activity.cacheService.setLocked(audioCacheKey, true);
								} else {
									activity.cacheService.setStatus(audioCacheKey,
											CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							CacheItem.CacheState existingState = cacheItem.state;
							// A QUEUED entry starts downloading only when downloads are allowed
							// and the item is cacheable and not a live stream. Any other entry
							// marked PLAYING or STREAMING becomes STOPPED unless it is the current
							// item of the active playlist.
							if (!apiEnabled || existingState != CacheItem.CacheState.QUEUED) {
								if ((existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
									activity.cacheService.setStatus(audioCacheKey, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							} else if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
								activity.cacheService.download(playlistItem.uri);
							}
						}
						// Streaming playback gives STREAMING, other playback gives PLAYING, and a
						// pause gives PAUSED. A stopped player leaves the status as it is.
						if (playlistActive && isCurrent) {
							if (activity.audioService.isPlaying()) {
								AudioCacheService cs = activity.cacheService;
								CacheItem.CacheState state;
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
								cs.setStatus(audioCacheKey, state);
								dirty = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(audioCacheKey,
										CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				}

			} else {
				// Without the audio service, only file presence is reconciled and playback states
				// are left untouched.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem playlistItem = activity.playlist.getItem(i);
					if (playlistItem != null) {
						String audioCacheKey = playlistItem.uri;
						if (activity.cacheService.hasEntry(audioCacheKey)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(
									audioCacheKey);
							if (cacheItem.downloaded) {
								boolean hasFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!hasFile) {
									activity.cacheService.setLocked(audioCacheKey, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasFile = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (hasFile) {
									activity.cacheService.setLocked(audioCacheKey, true);
								} else {
									activity.cacheService.setStatus(audioCacheKey,
											CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object dirty) {
			// Only a run that was not cancelled and changed something redraws the list.
			if (!isCancelled() && ((Boolean)dirty).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
		 *      android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED replace the playlist field with the
	 * manager's current playlist, reapply the stored repeat and shuffle modes, sync the service
	 * and rebind the adapter. NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
		 *      android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {
				// Evaluated before playlist is replaced, so it compares the service against the
				// old list. It is true when the service has no playlist or holds this one.
				boolean setCurrent = audioService != null && (audioService.getPlaylist()
						== null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist listLoaded = Audio352034_PlaylistManager.getCurrentPlaylist();
				if (listLoaded != null) {
					playlist = listLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistIfPlaying(playlist);
					refreshList();
					// Only the loaded list is saved here; the expand request already asked the
					// service to save after expanding.
					savePlaylistState();
					if (setCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				boolean setCurrent = audioService != null && (audioService.getPlaylist()
						== null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist justCreated = Audio352034_PlaylistManager.getCurrentPlaylist();
				if (justCreated != null) {
					playlist = justCreated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistIfPlaying(playlist);
					refreshList();
					if (setCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			} else if ("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
					// Only an expand failure ends the refresh spinner. Load and save failures
					// change nothing here.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored. Any other position starts playback at that index.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Builds the long-press menu. Each entry's group id is the action code and its item id is
		// the track position, which onContextItemSelected decodes: 1 is ringtone (only with
		// telephony), 2 notification, 3 alarm, 4 share and 6 info. CacheMenu.addEntries adds
		// further entries for the item.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		CacheMenu.addEntries(menu, position, item, R.string.audio_context_menu_cancel_download);
	}

	/**
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position and the group id is the action. An id of -1 goes to
		// the superclass. Actions that are disabled or cannot run fall out of the switch and still
		// return true.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Info only records pendingItem and opens the wait dialog. onPrepareDialog for that dialog
		// starts the actual fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_WAIT_FOR_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (!ringtoneMenuEnabled) {
				break;
			}
			// Below API 23, or with write-settings already granted, it moves on to the storage
			// permission step. Otherwise the settings screen is requested first and
			// onActivityResult continues from there.
			if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
				applySoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
				return true;
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
			}
			return true;
		case 2:
			if (!notificationMenuEnabled) {
				break;
			}
			if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
				applySoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
				return true;
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION,
						position);
			}
			return true;
		case 3:
			if (!alarmMenuEnabled) {
				break;
			}
			if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
				applySoundWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
				return true;
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
			}
			return true;
		case 4:
			if (!shareMenuEnabled) {
				break;
			}
			// The share text comes from describeTrack, with the app name as fallback. A missing
			// item or playlist shows a toast and nothing is shared.
			Intent shareIntent = null;
			String text = "";
			if (playlist != null) {
				AudioItem shareItem = playlist.getItem(position);
				if (shareItem != null) {
					text = describeTrack(shareItem);
					if (text.length() == 0) {
						text = getString(R.string.listening_to, AppConfig.getAppName(this, themeColor));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
				return true;
			}
			break;
		case 11:
			// Download the track and play it when ready
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent takes its own code from IdGenerator.next.
					// PendingIntent.getService returns an already existing PendingIntent when both
					// the code and the intent match one.
					int requestCode = IdGenerator.next();
					Playlist currentList = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY",
							null, this, SoundboardService.class);
					playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
					if (currentList != null) {
						playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID",
								currentList.id);
					}
					playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX",
							Audio352034_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);
					}
					Intent loadIntent = Audio352034_PlaylistManager.createLoadIntent(
							this, "Audio352034_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound, it is called directly. Otherwise the same
					// request goes out as a DOWNLOAD intent with AUTOPLAY set.
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false,
								true, pendingIntent);
					} else {
						Intent queueIntent = new Intent(
								"com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						queueIntent.putExtra(
								"com.mivorio.dev729177.app802314.extra.FROM_URI",
								audioItem.uri);
						queueIntent.putExtra(
								"com.mivorio.dev729177.app802314.extra.AUTOPLAY",
								true);
						queueIntent.putExtra(
								"com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(queueIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			// A plain download without autoplay, sent either directly or through a DOWNLOAD
			// intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
						return true;
					}
					Intent cacheIntent = new Intent(
							"com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra(
							"com.mivorio.dev729177.app802314.extra.FROM_URI",
							audioItem.uri);
					cacheIntent.putExtra(
							"com.mivorio.dev729177.app802314.extra.AUTOPLAY",
							false);
					startService(cacheIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling a download works only through a bound cache service. When unbound, it
			// falls through to the final return true.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both start playback of the track.
		case 14:
		case 15:
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause (16) and stop (17) act only when the service plays this playlist at this
			// index.
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
			}
			break;
		case 18:
			// Restarts from the beginning. The playing track seeks to 0, and in either branch the
			// stored cache progress for the uri is reset to 0. The list is then redrawn.
			boolean updated = false;
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
			}
			if (updated) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.mivorio.dev729177.app802314.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra(
							"com.mivorio.dev729177.app802314.extra.FROM_URI",
							audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a held permission with a pending request
		// continues to the storage permission step. Otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
					applySoundWithPermission(pendingRingtoneType, pendingTrackPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(final View view) {
		// Handles the transport buttons and the repeat indicator. Play hands the service this
		// playlist and the playlist's current index, or 0 without a playlist. Previous and next go
		// to the service when it plays this playlist; otherwise they only move the playlist's
		// current index and redraw the list.
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		Intent intent = null;
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.mivorio.dev729177.app802314.extra.PLAYER_TYPE",
						1);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {

			// Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
						R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
						R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(
						R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores the dialog and status state from the Bundle, and obtains a
		// playlist. If the manager is idle, an expandable track list is loaded from its saved
		// JSON, and NOT_LOADED leads to expanding it. A fixed list is built directly from the
		// resource arrays.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio352034_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppConfig.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pendingItem means a fetch was under way, so dialog state counts as being
			// restored even when the info dialog itself was not showing.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// autoPlayTrack is read from the intent only on a fresh start, so a recreated activity
			// does not act on it again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		if (!Audio352034_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio352034_track_types,
					R.array.Audio352034_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to one day old unless a dialog is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio352034/playlist_802314_729177_352034";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Audio352034_track_files,
						R.array.Audio352034_track_titles,
						R.array.Audio352034_track_descriptions,
						R.array.Audio352034_track_types);
				resourceBuilder.addMode = Playlist.AddMode.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist. The flags are
			// computed only on a fresh start, because a recreated activity reads them from the
			// Bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio352034_track_types, R.array.Audio352034_track_files);
			}
			if (Audio352034_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is kept so onPause can compare it with the rotation at that time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 inflates the info layout and keeps its view in infoDialogView for
		// onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo.
		// Dialog 3 is an indeterminate progress dialog whose cancellation aborts the running
		// fetch.
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case DIALOG_WAIT_FOR_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Only a running task is cancelled and its state cleared. With infoTask null,
					// the dialog just closes.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_WAIT_FOR_INFO);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share item is either pinned to the toolbar with its icon or removed. The refresh
		// item is kept only when needRefreshAction is set, and a spinner requested earlier is
		// shown now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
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
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback unless an instance was retained, then cancels any info fetch and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent audioIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(audioIntent);
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh saves the scroll position and re-expands the playlist from the resource arrays.
		// Share prefers the service's now-playing text plus the uri of a remote current item, then
		// the playlist's current item, and finally the app name.
		boolean handled = false;

		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.share) {
			String songInfo = "";
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(
								getString(R.string.no_track))) {
					songInfo = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					songInfo = songInfo.length() > 0 ? songInfo + " " : songInfo;
					songInfo = songInfo + item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				songInfo = describeTrack(item2);
			}
			if (songInfo.length() == 0) {
				songInfo = getString(R.string.listening_to, AppConfig.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
			startActivity(shareIntent);
			handled = true;
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		// Items not handled here go to the superclass.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Stops running playback when the screen is left, saves the scroll position and clears
	 * retainingInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display;
			display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Stop playback unless the activity is only being rotated
				if (displayRotation == rotation) {
					Intent audioIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
		}

		// The first fully visible row is saved on every pause, and refreshList scrolls back to it.
		saveListPosition();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again before onDestroy when
		// an instance is retained.
		retainingInstance = false;
	}

	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// For dialog 2, each section (artist, album, year, stream info, description) shows its
		// heading, line and text only when the text is non-empty; otherwise all three are GONE.
		// For dialog 3, it starts the fetch that suits the item: stream metadata for live streams,
		// an asset file descriptor for asset tracks, or a uri metadata task otherwise.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case (DIALOG_TRACK_INFO):
			// Runs only while the dialog is meant to be shown and its view exists.
			if (showingTrackInfo && infoDialogView != null) {

				TextView titleView = (TextView) infoDialogView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					titleView.setText(
							infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(
									R.string.track_has_no_title));
				}

				View artistHeading = infoDialogView.findViewById(
						R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(
						R.id.artist_line);
				TextView titleText = (TextView) infoDialogView.findViewById(
						R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(infoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoDialogView.findViewById(
						R.id.album_heading);
				View albumLine = infoDialogView.findViewById(
						R.id.album_line);
				titleText = (TextView) infoDialogView.findViewById(
						R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(infoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoDialogView.findViewById(
						R.id.year_heading);
				View yearLine = infoDialogView.findViewById(
						R.id.year_line);
				titleText = (TextView) infoDialogView.findViewById(
						R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(infoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoDialogView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(
						R.id.shoutcast_line);
				titleText = (TextView) infoDialogView.findViewById(
						R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(infoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoDialogView.findViewById(
						R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(
						R.id.description_line);
				titleText = (TextView) infoDialogView.findViewById(
						R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(infoDescription);
						titleText.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView) infoDialogView.findViewById(
								R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the pending layout, when the
							// restored offset can be applied to the measured text.
							scrollview.post(
									new Runnable() {

										@Override
										public void run() {
											scrollview.scrollTo(0, infoScrollY);
										}
									});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
				return;
			}
			break;
		case (DIALOG_WAIT_FOR_INFO):
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				// For a stream whose uri equals lastErrorHtml, no fetch is made and empty stream
				// info is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewErrorHtml(audioItem.uri)) {
						pendingItem = audioItem;
						MetadataFetchTask2 infoTask2 = new MetadataFetchTask2(
								new ShoutcastInfoListener(this, audioItem));
						infoTask = infoTask2;
						infoTask2.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					final TrackInfoCallback callback = new TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask infoTask3 = new AssetInfoTask(callback);
						infoTask = infoTask3;
						try {
							String fileUri = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetFile;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							if (assetFolder != null && !"".equals(
									assetFolder)) {
								assetFile = assetFolder + "/" + fileUri;
							} else {
								assetFile = fileUri;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(
									assetFile);
							infoTask3.execute(fileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the wait dialog closes with
				// an error toast.
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoFailure(this));
				}
			}
			return;
		}
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the repeat submenu entry that matches the stored mode. Any mode other than
		// ONE_TRACK and ALL_TRACKS checks the off entry.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					menuItemId = R.id.repeat_mode_single;
				} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
					menuItemId = R.id.repeat_mode_all;
				} else {
					menuItemId = R.id.repeat_mode_off;
				}
				MenuItem item = repeatMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, returning to the screen re-syncs with the manager. An EXPANDED
		// status re-expands, and a SAVED status reloads a copy up to 86400000 ms old.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio352034_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle icicle) {
		super.onRestoreInstanceState(icicle);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained instance so onDestroy keeps playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the info dialog state, including the current scroll offset of its scroll view,
		// plus the refresh and status flags. onCreate reads them back under the same keys.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollview = infoDialogView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				infoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Starts the audio service by binding with a START intent unless a bind already exists or
		// was requested, and binds the cache service each time. It registers the three local
		// receivers, each guarded so a repeated start does not register twice.
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {

			serviceStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev729177.app802314.soundboard.action.START",
					null, this, SoundboardService.class);
			intent.putExtra(
					"com.mivorio.dev729177.app802314.extra.PLAYER_TYPE",
					1);
			// serviceStarted now holds whether the bind call succeeded.
			serviceStarted = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// isCacheBound takes the bind result here, and the connection callback sets it true again.
		isCacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services and unregisters the receivers. Cached view
	 * references are cleared so later lookups find the views again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio352034_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (isCacheBound) {
			unbindService(cacheConnection);
			isCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int color, int transparentColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		// Leaving through the home key or a similar user action stops running playback, unless an
		// instance is being retained.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent audioIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(audioIntent);
		}
	}

	/**
	 * Attaches or updates the adapter with the current playlist and scrolls to the listIndex saved
	 * by saveListPosition, or 0 if none. It then starts a pending autoplay if the service is idle,
	 * meaning stopped, or paused on another playlist.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352034));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		//Set the list position
		SharedPreferences soundboardPrefs = getPreferences(Context.MODE_PRIVATE);
		if (soundboardPrefs != null) {
			int scrollIndex = 0;
			int savedIndex = soundboardPrefs.getInt("listIndex", scrollIndex);
			scrollIndex = savedIndex;
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isPlayingUs;
			if (autoPlayTrack >= 0) {
				Playlist currentList = audioService.getPlaylist();
				isPlayingUs = playlist.isSamePlaylist(currentList);
				boolean startNow = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingUs);

				if (startNow) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when playback was not started, so it is tried
				// only once.
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				Playlist currentList = audioService.getPlaylist();
				isPlayingUs = playlist.isSamePlaylist(currentList);
				boolean startNow = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingUs);
				if (startNow) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * True when the bound service holds the same playlist as this activity. Transport buttons and
	 * service broadcasts depend on this test.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist
				.isSamePlaylist(
						audioService.getPlaylist());
	}

	/**
	 * Sets the playlist index, then asks the service to play that index if the adapter has an item
	 * there. If no connection exists yet, the service is also bound with the same intent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev729177.app802314.extra.TRACK_INDEX",
					position);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {

				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio352034_activity_title);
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

		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and item exist, that the
	 * item is not a live stream, and that a ringtone is set only on a device with telephony. Each
	 * failure shows a toast. SetRingtoneService does the work and receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsSound(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position)
				: null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					soundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra(
				"com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM",
				audioItem);
		ringtoneIntent.putExtra(
				"com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		ringtoneIntent.putExtra(
				"com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(ringtoneIntent);
	}

	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Reads the name stored by setRepeatMode, defaulting to OFF. The playlist and service
	 * fallbacks apply only when the preferences object is null. valueOf throws
	 * IllegalArgumentException for a stored name that is not in RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev729177.app802314.SoundBoardActivity",
				Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeKey = "REPEAT_MODE";
			String repeatModeName = prefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row in this activity's own preferences, or 0 when no row is
	 * fully visible, for refreshList to restore.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == RecyclerView.NO_POSITION) {
				currentPosition = 0;
			}
			SharedPreferences soundboardPrefs = getPreferences(Context.MODE_PRIVATE);
			if (soundboardPrefs != null) {
				SharedPreferences.Editor editor = soundboardPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent, because the intent carries only the file name.
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent("com.mivorio.dev729177.app802314.Audio352034.PlaylistManager.action.SAVE", null, this, Audio352034_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio352034_playlist.json");
		Audio352034_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The spinner is the refresh item's expanded action view. Before the menu exists, only
	 * progressRunning is set, and onCreateOptionsMenu calls here again.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			// Show it once the menu item exists
			progressRunning = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
		 *      android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every broadcast unless the service plays this playlist. State changes redraw
			// the list, position updates move the seek bar and elapsed time, and errors show their
			// message in the title view.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(
					action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev729177.app802314.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(
					action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String elapsedText = TimeFormatter.format(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(
								R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(elapsedText);
					}
				}
			} else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
			} else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(
					action)) {
			} else {
				if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(
						action)) {
					String msg = intent.getStringExtra(
							"com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
					if (msg != null) {
						showStatusText(msg);
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and elapsed time from the service, showing 0:00 when the position is
	 * -1. It reposts itself every 1000 ms while playing and stops rescheduling once playback
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					String elapsedText = TimeFormatter.format(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(
								R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(elapsedText);
					}
				} else {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(
								R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}

				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
