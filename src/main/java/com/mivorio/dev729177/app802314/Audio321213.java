/*
 * Shows a soundboard playlist in a RecyclerView and drives playback by sending action intents to a
 * bound playback service, while a bound audio cache service tracks per-track download and play
 * state. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by a playlist manager service whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes each of these. PlaylistCacheSyncTask checks cache entries against files on disk and the
 * player's state, then redraws the list. Per-track context menu groups set ringtone, notification
 * or alarm sounds after write-settings and storage permission round trips, share text, show
 * track-info dialogs fed by metadata tasks, and control cache downloads; pendingRequestCode and
 * pendingItemId carry a sound request across those round trips.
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

/**
 * Takes row taps and row context-menu creation from PlaylistAdapter, and taps on the transport
 * buttons through View.OnClickListener; the row position doubles as the playlist index everywhere
 * below.
 */
public class Audio321213 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ActivityState sParentLookup = new MivorioActivity.ActivityState();

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it is null
	 * until binding completes; nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and cleared in onStop; syncCache does nothing while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Can be swapped for the service's own instance when both describe the same playlist, or for
	 * the manager's current playlist after a load or expand broadcast.
	 */
	private Playlist playlist;
	// For updating player UI
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	// For displaying files in the recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Ringtone type and item waiting for a permission
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private boolean playlistExpandable;
	/**
	 * Reset in onCreate; when true, refreshList or onServiceConnected plays track 0 once and
	 * clears it.
	 */
	private boolean autoStartPending;
	boolean showingTrackInfo;
	/**
	 * Written by the live-stream metadata error callback for error codes -3 and -1, and kept
	 * across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields hold exactly what dialog 2 displays; they are filled before
	 * showDialog(2) and saved in onSaveInstanceState, so a recreated dialog shows the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description area, restored by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * nulled by each result path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info dialog 3 is fetching; it is saved as a parcelable, and its presence on
	 * restore makes onCreate ask for a playlist with maximum age 0.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Null when the refresh item was removed or the menu is not built yet; updateRefreshItem then
	 * records the request in progressWhenReady instead.
	 */
	private MenuItem refreshItem;
	private int toolbarColor;
	private String statusText;
	private PlaylistLoader playlistLoader;
	/**
	 * At most one sync task is kept; syncCache cancels the previous one before starting another.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * -1 marks "not chosen", replaced by the accent color in onCreate.
	 */
	int themeColor = -1;
	private static boolean autoRefreshEnabled = true;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Remembers that refresh progress was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Result of bindService; onStop only unbinds the cache connection when this is true.
	 */
	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause; while true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	/**
	 * One toast is reused so repeated repeat-mode taps replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Reconciles cache entries with disk and with the player on a background thread and returns a
	 * Boolean telling onPostExecute whether rows need redrawing; owner must be set before execute,
	 * as syncCache does.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio321213 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Any change made to an entry below sets this, so the list is redrawn once at the end
			// instead of per item.
			boolean refreshNeeded = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Network state is read once per run, so a change during the loop is seen only by
				// the next sync.
				final boolean cacheUsable = NetworkState.canUseCache();
				final boolean onInternet = NetworkState.canDownload();
				if (owner.audioService != null) {
					// When the service plays a different playlist, currentItem is
					// AudioItem.empty(), so the isSameAs check further down will not mark any item
					// here as the current track.
					boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = owner.playlist.size();
					for (int i=0; i < playlistSize; i++) {
						// Checked per item so a newer sync started by syncCache stops this one
						// early; entries already changed stay changed.
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean currentPlaylistAndCurrentTrack = item.isSameAs(currentItem);
							// Check cache state for sanity
							if (owner.cacheService.hasEntry(itemUrl)) {
								CacheItem entry = owner.cacheService.getCacheItem(itemUrl);
								if (entry.downloaded) {
									// The disk check only runs while the cache can be used.
									// Otherwise fileExists is false whatever is on disk, so every
									// pinned entry loses its kept flag.
									boolean fileExists = cacheUsable && owner.cacheFileExists(entry.fileName);
									if (!fileExists) {
										// File is missing but marked as kept. Remove the kept flag.
										owner.cacheService.setLocked(itemUrl, false);
										refreshNeeded = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheUsable && owner.cacheFileExists(entry.fileName);
									if (fileExists) {
										// File has been downloaded but is not marked as kept. Mark it kept.
										owner.cacheService.setLocked(itemUrl, true);
									}
									else {
										// File has supposedly been downloaded but is missing. Clear status.
										owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}
								CacheItem.CacheState cacheState = entry.state;
								// A queued entry restarts its download only when online and the
								// item is cacheable and not a live stream.
								if (onInternet && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !currentPlaylistAndCurrentTrack)) {
									owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									refreshNeeded = true;
								}
							}
							// The current track then takes its status from the player: STREAMING
							// or PLAYING while playing, PAUSED while paused; any other player
							// state leaves the status as set above. This runs even for items
							// without a cache entry.
							if (playingCurrentPlaylist) {
								if (currentPlaylistAndCurrentTrack) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										}
										else {
											owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										}
										refreshNeeded = true;
									}
									else if (owner.audioService.isPaused()) {
										owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
				else {
					int playlistSize = owner.playlist.size();
					for (int i=0; i < playlistSize; i++) {
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							// Check cache state for sanity
							if (owner.cacheService.hasEntry(itemUrl)) {
								CacheItem entry = owner.cacheService.getCacheItem(itemUrl);
								if (entry.downloaded) {
									boolean fileExists = cacheUsable && owner.cacheFileExists(entry.fileName);
									if (!fileExists) {
										// File is missing but marked as kept. Remove the kept flag.
										owner.cacheService.setLocked(itemUrl, false);
										refreshNeeded = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheUsable && owner.cacheFileExists(entry.fileName);
									if (fileExists) {
										// File has been downloaded but is not marked as kept. Mark it kept.
										owner.cacheService.setLocked(itemUrl, true);
									}
									else {
										// File has supposedly been downloaded but is missing. Clear status.
										owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean refreshNeeded = (Boolean)result;
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, and
			// isCancelled is checked here as well, so a superseded sync does not redraw.
			if (!isCancelled() && refreshNeeded) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Starts a new PlaylistCacheSyncTask in place of a running one, once the cache service is
	 * bound.
	 */
	private void syncCache() {
		if (cacheService != null) {
			if (cacheSyncTask != null) {
				// cancel(true) may interrupt the old task's thread; its loop also stops at the
				// next isCancelled check.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * False for a null or empty name or an unbound cache; otherwise the name is resolved to a path
	 * by the cache service and checked with File.exists.
	 */
	private boolean cacheFileExists(String fileName) {
		return (cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Builds the "listening to" share text. Example: title "Bell", artist "Ann", no album, year
	 * "1999" gives "Bell (Ann, 1999)"; a remote item then gets its URI after a space. Without a
	 * title only the URI is used, and with neither the resource is formatted with an empty tail.
	 */
	private String describeItem(AudioItem audioItem) {
		String tailStr = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			String trackArtist = audioItem.artist;
			String trackAlbum = audioItem.album;
			String trackYear = audioItem.year;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					tailStr = trackTitle + " (";
					if (hasArtist) {
						tailStr += trackArtist;
						if (hasAlbum) {
							tailStr += ", " + trackAlbum;
						}
						if (hasYear) {
							tailStr += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						tailStr += trackAlbum;
						if (hasYear) {
							tailStr += ", " + trackYear;
						}
					}
					else if (hasYear) {
						tailStr += trackYear;
					}
					tailStr += ")";
				}
				else {
					tailStr = trackTitle;
				}
				// The URI is appended only in the titled branch; the untitled branch already uses
				// the URI alone.
				if (audioItem.isRemote()) {
					if (tailStr.length() > 0) {
						tailStr += " ";
					}
					tailStr += audioItem.uri;
				}
			}
			else {
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					tailStr = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, tailStr);
	}

	@Override
	public final void onItemClick(int itemId) {
		// Negative positions are ignored before anything else runs.
		if (itemId < 0) return;
		playTrack(itemId);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the playlist index;
	 * onContextItemSelected switches on the group. Groups 1 to 4 follow the allow flags, ringtone
	 * also needs telephony, and track info (group 6) is offered for every valid index.
	 * CacheMenu.addEntries may receive a null item.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			// onContextItemSelected also handles groups 11 to 19, which are not added in this
			// method.
			CacheMenu.addEntries(menu, itemId, item, R.string.audio_context_menu_cancel_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio321213_activity_title);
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
		// Looks up the parent through the shared static state with the key "material".
		return sParentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen opened by
		// requestWriteSettingsThenSet. With the permission granted the saved sound request
		// resumes; without it the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					onTrackSelectedType(pendingRequestCode, pendingItemId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int windowFlagsMask = -536870913;
	private int windowFlagsMaskAlt = -536870913;
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the activity's playlist to the service and starts the track at the
			// playlist's current index.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested. PLAYER_TYPE 1 matches the playerType
					// set just above.
					intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this playlist the step is forwarded to it; otherwise
				// only the local playlist cursor moves and the rows redraw, with no audio started.
				boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio321213.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				boolean playingPlaylist = isPlayingPlaylist();
				if (playingPlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio321213.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist if present, then persists its enum name;
	 * commit writes synchronously so getRepeatMode reads the new value at once. A null or empty
	 * message means no toast, as the options menu passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The stored name wins, defaulting to OFF, so the fallback chain below only runs when no
	 * preferences object is returned. valueOf throws IllegalArgumentException if a stored name is
	 * not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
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
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns true for every handled group even when its guard skipped the action, so the platform
	 * does not pass the selection on; unknown groups and item id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int itemGroup = item.getGroupId();
			switch (itemGroup) {
				// Groups 1 to 3 need WRITE_SETTINGS, checked through Settings.System.canWrite on
				// API 23 and up; without it the request is remembered and the user is asked first.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							onTrackSelectedType(1, itemId);
						}
						else {
							requestWriteSettingsThenSet(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							onTrackSelectedType(2, itemId);
						}
						else {
							requestWriteSettingsThenSet(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							onTrackSelectedType(3, itemId);
						}
						else {
							requestWriteSettingsThenSet(3, itemId);
						}
					}
					break;
				// Shares plain text built by describeItem through an ACTION_SEND chooser target;
				// the app-name fallback text is used when that text is empty.
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem whichone = playlist.getItem(itemId);
							if (whichone != null) {
								String shareString = describeItem(whichone);
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, AppConfig.getAppName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							}
							else {
								Toast.makeText(Audio321213.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio321213.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
				// info fetch for pendingItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download and then play: a PLAY intent for SoundboardService carries the index,
				// player type 1, playlist id, manager prefix, optional title and a pending load
				// intent for the saved playlist file, and it is wrapped in a PendingIntent that
				// the cache service receives with the download.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// PendingIntents are matched ignoring extras, so each gets a fresh
							// request code from IdGenerator; reusing a code would return an older
							// intent with stale extras.
							int requestCode = IdGenerator.next();
							Playlist attachedPlaylist = playlist;
							String attachedTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, Audio321213.this, SoundboardService.class);
							playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
							if (attachedPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", attachedPlaylist.id);
							}
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX", Audio321213_PlaylistManager.getActionPrefix());
							if (attachedTitle != null && !attachedTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", attachedTitle);
							}
							Intent loadIntent = Audio321213_PlaylistManager.createLoadIntent(this, "Audio321213_playlist.json");
							playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
								}
								else {
									Intent dlIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									dlIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
									dlIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(dlIntent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Plain download with autoplay off, by direct call when bound or by DOWNLOAD
				// intent otherwise.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								Intent dlIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
								startService(dlIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; otherwise the selection is
					// consumed without effect.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// These only affect the current playlist.
				case 14:
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop only act when the row is the service's current track in this same
				// playlist, so other rows cannot pause playback.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio321213.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio321213.this, audioService.getClass());
						startService(intent);
					}
					break;
				// Restart from the beginning: for the current track the player seeks to 0 and the
				// saved progress is cleared; for any other row only the saved progress is reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean needsRefresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							needsRefresh = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							needsRefresh = true;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly when bound, or through a DELETE intent to
				// AudioCacheService otherwise.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent dlIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
								startService(dlIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request, then asks the user; OK opens the system write-settings screen for this
	 * package with request code 50, and Cancel or dismissal clears the request. The result
	 * continues in onActivityResult.
	 */
	private void requestWriteSettingsThenSet(final int type, final int trackId) {
		pendingRequestCode = type;
		pendingItemId = trackId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent editIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						editIntent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
						startActivityForResult(editIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Setting a sound also needs WRITE_EXTERNAL_STORAGE; the permission request code is the type
	 * (1 to 3) so onRequestPermissionsResult can map it back. With the permission already held,
	 * the sound is handed off and the pending request cleared.
	 */
	private void onTrackSelectedType(int type, int trackId) {
		pendingRequestCode = type;
		pendingItemId = trackId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the platform says one should be shown; its OK
			// button makes the same request using pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio321213.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setItemAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones; each failure shows its own toast. Success starts
	 * SetRingtoneService with the item, the playlist folder and the type, and its result arrives
	 * as a broadcast to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
	 * used by setItemAsSound.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside taps reach cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, then chooses the playlist source;
	 * services are bound later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio321213_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	
		// Kept when already set, so an earlier value in this instance is not overwritten.
		if (themeColor == -1) {
			themeColor = AppConfig.getAccentColor(this);
		}
		
		boolean playlistPending = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending info request forces a fresh playlist load below.
			if (pendingItem != null) {
				playlistPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			boolean startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			progressWhenReady = startProgress;
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// If the manager is already loading or expanding for an earlier instance, no new request
		// is sent; the result reaches the receiver registered in onStart.
		boolean hasSaved = Audio321213_PlaylistManager.isLoadingOrExpanding(this);
		if (!hasSaved) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio321213_track_types, R.array.Audio321213_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				final long ONE_DAY = 86400000;
				// One day is 86,400,000 ms; while a track-info dialog is showing or pending the
				// load asks for maximum age 0 instead.
				long maxPlaylistAge = (showingTrackInfo || playlistPending) ? 0 : ONE_DAY;
				loadPlaylist(maxPlaylistAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays;
				// refreshList runs before services are bound, so its autoplay step waits for
				// onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio321213/playlist_802314_729177_321213";
				builder = builder.addTracks(Audio321213.this,
					R.array.Audio321213_track_files,
					R.array.Audio321213_track_titles,
					R.array.Audio321213_track_descriptions,
					R.array.Audio321213_track_types
				);
				builder.addMode = Playlist.AddMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Chained assignment sets both flags from the same check on a fresh start; after
				// recreation both keep their restored values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio321213_track_types, R.array.Audio321213_track_files);
			}
			if (Audio321213_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(Audio321213.this, adLayout);

		// The rotation is recorded so onPause can tell a rotation from leaving the screen.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}
	}

	/**
	 * -1 until onCreate reads the display; onPause compares the current rotation against it.
	 */
	private int displayRotationValue = -1;
	/**
	 * Track index to play on start, -1 for none; cleared after use so it plays once.
	 */
	private int autoPlayTrack = -1;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Control which items appear in the context menu
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;

    private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Below API 23 apps may write system settings without asking, so true is returned.
	 */
	private  boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	
	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress; their contents
	 * are filled in onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(Audio321213.this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio321213.this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so the
				// next showDialog(3) builds it again; with no task running nothing is done.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is shown as an action only when shareActionShown, otherwise removed; the
	 * refresh item is kept only when needRefreshAction, and a progress request made before the
	 * menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean rval = super.onCreateOptionsMenu(inflater, menu, false);
		return rval;
	}
	/**
	 * Updates the seek bar and time label from the player and reposts itself every 1000 ms only
	 * while playing, so it stops on its own when playback stops; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					showCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private boolean shareActionShown = false;
	private boolean timeVisible = false;
	/**
	 * Created during construction, so posted runnables run on the thread that built the activity.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(Audio321213.this, adLayout);
	}

	/**
	 * Stops playback when the activity is finishing rather than being recreated for a
	 * configuration change, then cancels any info fetch before clearing the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true; everything else is offered to super and false is returned if
	 * super also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio321213.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first because refreshList scrolls back to it once the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Prefers the service's now-playing text unless it is the "no track" placeholder,
			// adding the URI for remote items; otherwise describes the playlist's current item,
			// and falls back to the app name.
			case R.id.share: {
				String shareString = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareString.length() > 0) {
								shareString += " ";
							}
							shareString += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareString = describeItem(audioItem);
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppConfig.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			boolean huh = super.onOptionsItemSelected(item);
			if (huh) return true;
		}
		else {
			return true;
		}
		return false;
	}
	
	/**
	 * Seeds the manager's current playlist with an empty playlist carrying the name, modes and
	 * owner class, then asks it to expand the four resource arrays and save the result to the
	 * playlist file. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast; refresh
	 * progress starts here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio321213_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio321213/playlist_802314_729177_321213";
		builder.addMode = Playlist.AddMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
        Audio321213_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio321213_track_files);
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio321213_track_titles);
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio321213_track_descriptions);
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio321213_track_types);
		final String playlistFileName = "Audio321213_playlist.json";
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		// Playback stops when the screen is left with the rotation unchanged; a different rotation
		// means a configuration change and playback continues.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Stop playback unless the pause comes from a rotation
				if (displayRotationValue == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		// Save the index of the first displayed item
		saveListIndex();
		// During a configuration change the platform calls onRetainCustomNonConfigurationInstance
		// after this point and before onDestroy, so the flag is true again when onDestroy checks
		// it.
		retainingInstance = false;
	}

	/**
	 * Expanding the refresh item's action view shows progress; before the menu exists the request
	 * is parked in progressWhenReady.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	/**
	 * Clears the parked request too, so a menu built later does not start progress.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * For dialog 2 the title falls back to "no title" text, and each optional section (artist,
	 * album, year, stream info, description) shows its heading, divider and text only when its
	 * value is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView old_title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (old_title != null) {
					String value;
					if (trackInfoTitle != null) {
						int len = trackInfoTitle.length();
						if (len > 0) {
							value = trackInfoTitle;
						}
						else {
							value = getString(R.string.track_has_no_title);
						}
					}
					else {
						value = getString(R.string.track_has_no_title);
					}
					old_title.setText(value);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out;
							// earlier the ScrollView has no height to scroll within.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// When the URI equals lastBadHtml, no fetch is made and the dialog shows with
					// empty stream info.
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataFetchTask2.MetadataCallback callback = new MetadataFetchTask2.MetadataCallback() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
	
							@Override
							public void onMetadataError(String html, int errorCode) {
								// Only error codes -3 and -1 record the HTML.
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = html;
								}
							}
						};
						trackInfoTask = new MetadataFetchTask2(callback);
						((MetadataFetchTask2)trackInfoTask).execute(item.uri);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// The success callback removes the progress dialog and fills the
							// fields before showDialog(2); a null trackInfo leaves artist, album
							// and year empty.
							removeDialog(3);
							pendingItem = null;
							trackInfoTitle = item.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							else {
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
						trackInfoTask = new AssetInfoTask(callback);
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are read relative to the playlist folder: folder "sounds" and
							// uri "bell.mp3" open "sounds/bell.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							((AssetInfoTask)trackInfoTask).execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							// The fallback is posted so the progress dialog is removed and dialog
							// 2 shown after onPrepareDialog has returned; it shows only the title
							// and description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										pendingItem = null;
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
					}
					else {
						trackInfoTask = new MetadataFetchTask(callback);
						((MetadataFetchTask)trackInfoTask).execute(item.uri);
					}
				}
			}
			else {
				// With no pending item, for example after the fetch was cancelled, the dialog is
				// removed with a toast instead.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio321213.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Null URLs count as not different.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Dialog changes are posted to the activity's handler, so this can be called from the metadata
	 * callback.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * ShoutcastInfo.empty() is compared by identity. With stream info the song title follows the
	 * item title after a blank line, and the stream text has five lines: online or offline status
	 * (status non-zero means online), current and unique listeners, peak, maximum and bitrate.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
				+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Live-stream info has no artist, album or year, so these are cleared in both branches.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Checks the repeat submenu entry matching the stored mode; OFF is preselected if the mode
	 * matches none.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int sel = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						sel = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						sel = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						sel = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedItem = subMenu.findItem(sel);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by onTrackSelectedType, and pendingItemId
	 * supplies the track; a denial does nothing. The pending request is cleared for every code,
	 * including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED re-expands and SAVED
	 * reloads with a one-day maximum age; other statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus saveState = Audio321213_PlaylistManager.readStatus(this);
			if (saveState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (saveState == PlaylistStatus.SAVED) {
				final long ONE_DAY = 86400000;
				loadPlaylist(ONE_DAY);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll position is read from the live dialog view only while it is showing;
	 * otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Starts a cache sync, attaches or updates the adapter, scrolls back to the row saved by
	 * saveListIndex, then runs any pending autoplay once playlist and service both exist.
	 */
	private void refreshList() {
		syncCache();
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(Audio321213.this, Audio321213.this, Audio321213.this, playlist, R.layout.audio_list_row_audio321213);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final String LIST_INDEX_KEY = "listIndex";
				final int LIST_INDEX_DEFAULT = 0;
				int listIndex = prefs.getInt(LIST_INDEX_KEY, LIST_INDEX_DEFAULT);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Playback restarts only if the service is stopped, or if it is paused on a
					// different playlist. A paused session on this same playlist is kept.
					boolean shouldRestart = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
					if (shouldRestart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean shouldRestart = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
					if (shouldRestart) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}
	}
	
	/**
	 * Binds the playback service once, guarded by serviceBound and serviceBinding, binds the cache
	 * service, and registers the three local receivers; onStop undoes each.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START", null, Audio321213.this, SoundboardService.class);
			serviceIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current playlist, so setCurrentPlaylist must
	 * come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.action.SAVE", null, this, Audio321213_PlaylistManager.class);
		final String playlistFileName = "Audio321213_playlist.json";
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", playlistFileName);
		Audio321213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync and releases both bindings and receivers. cacheService is nulled so no sync can
	 * start until the next bind, and cached views are dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	
		if (playlistExpandable) {
			if (!Audio321213_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			this.serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	/**
	 * Leaving the activity by user choice, such as pressing Home, stops playback unless a
	 * configuration change is retaining the instance.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.action.LOAD", null, this, Audio321213_PlaylistManager.class);
		final String playlistFileName = "Audio321213_playlist.json";
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	// Connection to the playback service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service already holds this same playlist, its instance is adopted so the
				// rows show its cursor; if it holds none, it is given ours. A different non-empty
				// playlist in the service is left untouched.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Switch to the same playlist that is active in the service.
						playlist = serviceList;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// The service has no playlist active. Think of this as initialization.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// Unlike refreshList, pending autoplay here starts regardless of the service's
				// current state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Calls requestMergeAndDelete with the shared file name before selectFile picks this
	 * activity's own file; syncCache comes last so the sync runs against the file just selected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			final String sticker = "audio_cache.dat";
			cacheService.requestMergeAndDelete(sticker);
			final String stickerFile = "Audio321213_cache.dat";
			cacheService.selectFile(stickerFile);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
            // Only the bound flag and the loader are cleared; cacheService keeps its reference
            // until onStop.
            playlistLoader = null;
		}
	};

	/**
	 * Moves the playlist cursor first, then looks the item up through the adapter; with no adapter
	 * attached yet nothing plays. The play intent also serves to bind again if the connection was
	 * lost.
	 */
	protected void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}
		PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = audioAdapter != null ? (AudioItem)audioAdapter.getItem(id) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", id);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Before giving the service a new playlist, carries the service's current track into it when
	 * both describe the same playlist, and returns early without changing the service when they
	 * differ.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) return;
					AudioItem item;
					int index = serviceList.getCurrentIndex();
					// If the service's index no longer points at its current item, the item is
					// looked up in the new list, first as an item and then by URI. Example: the
					// service reports index 4 but its item "x.mp3" sits at index 2 in the new
					// list, so index 2 is used.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Keep the service's player state
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, in this activity's
	 * own preferences; refreshList reads it back under the same key.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					final String LIST_INDEX_KEY = "listIndex";
					editor.putInt(LIST_INDEX_KEY, index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Receives the two SetRingtoneService outcomes; neither branch takes any action here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply repeat and shuffle
	 * from getRepeatMode and getShuffleMode, sync it with the service and redraw; LOADED also
	 * saves it back. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old
				// playlist; true also when the service has no playlist yet.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist serviceList = Audio321213_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist serviceList = Audio321213_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Progress stops even if the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh progress; loading and saving errors leave
				// the UI unchanged.
				final String statusStr = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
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
	 * Broadcasts are ignored unless the service is playing this activity's playlist; state changes
	 * redraw the rows, position changes update the seek bar and time label, and errors are shown
	 * in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean playingPlaylist = isPlayingPlaylist();
			if (!playingPlaylist) return;
			if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					showStatus(errorMsg);
				}
			}
		}
	}
	
	/**
	 * True only when both service and playlist exist and the playlist is the service's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The text is stored so onSaveInstanceState can restore it; the view is looked up lazily
	 * because onStop clears the cached reference.
	 */
	private void showStatus(String statusMessage) {
		statusText = statusMessage;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusMessage);
		}
	}
	
	private void showCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}
	
	/**
	 * Evaluates to "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each tick applies timeVisible and then flips it, so the time label alternates between
	 * visible and invisible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
}
