/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService, with an AudioCacheService bound alongside to keep per-track cache
 * state in step. The track list is either built directly from resource arrays or loaded and
 * expanded by the Radio234652_PlaylistManager service, whose results come back as local broadcasts
 * and are handed over through its static current-playlist slot. onStart binds both services and
 * registers the receivers, onServiceConnected reconciles the activity's list with the service's
 * and performs any pending auto-play, and onStop saves, cancels the cache sync task, unbinds and
 * unregisters. A long press on a track opens a context menu whose group ids select a track info
 * dialog, setting the track as a system sound behind a two-stage permission flow, sharing, and
 * cache download or delete. Shuffle and repeat choices persist in a shared preferences file and
 * are reapplied whenever the manager delivers a new list.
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
import android.graphics.PorterDuff;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and is passed three times to the
 * PlaylistAdapter constructor in updateRecyclerView, which gives the adapter its row-click
 * callback (onItemClick) and its context-menu builder (onCreateTrackMenu).
 */
public class Radio234652 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Dialog ids for showDialog: DIALOG_PROGRESS is shown while track details are fetched from
     * onPrepareDialog, and showTrackInfo then removes it and shows DIALOG_AUDIO_INFO with the
     * results.
     */
    private static final int DIALOG_AUDIO_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean enabled = true;

    /**
     * Static, so one instance serves every Radio234652 activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();

    /**
     * Stays -1 until onCreate resolves it through AppConfig.getAccentColor; it is later passed to
     * AppConfig.getAppName when a share message has no track text.
     */
    int accentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, captured in onCreateOptionsMenu and null while that item is removed
     * or the menu is not built yet; startRefreshAnimation and stopRefreshAnimation leave the menu
     * untouched while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu starts it once the item exists; saved and restored with the instance
     * state.
     */
    private boolean showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
     * expanded by the manager service.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Pending system-sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. Kept in fields
     * because the permission answers arrive later in dialog listeners, onActivityResult and
     * onRequestPermissionsResult; each of those paths resets both fields to -1 when it finishes or
     * is refused.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown in the RecyclerView. onServiceConnected may swap it for the service's own
     * instance of the same playlist, after which index and mode changes made here are seen by the
     * service too.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class pass player type 3
     * explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True on a fresh launch that did not come from a notification; consumed by onServiceConnected
     * or updateRecyclerView, which play track 0 at most once and then clear it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set as soon as bindService is called so onStart does not issue a second bind before the
     * connection callback; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindPending = false;

    /**
     * True when the resource arrays say the list must be expanded by the manager service; the list
     * is then loaded from, expanded into and saved to Radio234652_playlist.json instead of being
     * built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none. It takes precedence over autoPlayOnStart and is cleared after
     * one use.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags gate both the context menu entries added in onCreateTrackMenu and the matching
     * branches of onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an always-visible action
     * or removed.
     */
    private boolean showShareAction = false;
    /**
     * Visibility the next blink tick applies to the time view; flipped on each tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
     * onPrepareDialog use it to run dialog work after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queuing another.
     */
    private Toast toast = null;

    /**
     * Toolbar swatch colour last applied to the controls background; a -1 from
     * onToolbarSwatchReady leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view is missing;
     * saved as StatusText and reapplied in onCreate, and compared with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog; all
     * are saved in onSaveInstanceState so a recreated activity can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and restored by
     * a post in onPrepareDialog; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; non-null from the context menu choice until
     * showTrackInfo runs or the fetch is cancelled. Saved as GettingTrackInfo, and its presence
     * after recreation makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Fetch task currently running for pendingItem; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Root of the inflated info dialog layout, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Compared with a stream URI in isNewBadHtml and round-tripped through the saved state as
     * LastBad7Html; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Defaults until applyThemeColor, called at the end of onCreate and from onToolbarSwatchReady,
     * replaces them.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    // Toggles the visibility of the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setTimeText, so ticks that come before that
            // lookup find it null and do nothing.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick means two ticks make one full hide-and-show cycle.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and time display once per second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // With no service the runnable neither updates nor reposts itself, so the loop ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition signals no position with -1, which is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposts only while the service reports playing, so pause or stop ends the
                    // once-a-second loop; updateNowPlaying starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is refreshed, and the next tick is
                // scheduled on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Handles the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop. Every broadcast is ignored unless the service currently holds this activity's
     * playlist, so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isOwnPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action)) {
                String savedStateName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no constant, so the
                // sender must use one of the PlaybackState names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(savedStateName);
                switch (newState) {
                // A new track is starting: show its title, switch to the pause button and reset
                // the progress display to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // Blank the title on stop unless it already shows the no_track text, which
                    // stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused keeps the position on screen but starts blinking the time display.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                // Rebinds every visible row after any state broadcast, including states the switch
                // ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; while the service is stopped a
                // non-empty text is blanked instead, unless the title currently shows no_track.
                String newText = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(action)) {
                // Not handled
            } else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action)) {
                // An error replaces the track title text; a missing message leaves the title as it
                // was.
                String error = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Show the error message
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles results from Radio234652_PlaylistManager. The new list is not in the intent: it is
     * fetched from the manager's static current-playlist slot, and repeat and shuffle preferences
     * are reapplied to it before it is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the test compares the service's list
                // with the old one: the service is handed the new list here only if it had none or
                // was holding this same playlist.
                boolean replaceCurrent =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Apply repeat and shuffle preferences to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio234652_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateRecyclerView();
                    // A freshly loaded list is written back to the same file through the manager;
                    // savePlaylist puts it in the manager's slot before starting the save.
                    savePlaylist();
                    if (replaceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // Show correct button states if current track is paused
                    if (audioService != null && isOwnPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays; that
                // request's result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without the save step, because
                // expandPlaylist asks the manager to save after expanding.
                boolean replaceCurrent =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio234652_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updateRecyclerView();
                    if (replaceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list is available, so the spinner started by expandPlaylist
                // stops on this broadcast either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown name; of the statuses, only
                // ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each playlist URI with the files on disk and with
     * the player's state, off the UI thread. The activity field must be set before execute, as the
     * cache connection's onServiceConnected does; the Boolean result tells onPostExecute whether
     * any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Radio234652 activity;

        @Override
        protected Object doInBackground(Object... aobj)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Network conditions are read once per run, not per item.
                boolean cacheUsable = NetworkState.canUseCache();
                boolean grandfatherStreaming = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // Only when the service holds this playlist is its current item compared with
                    // each entry; otherwise each item is compared with AudioItem.empty().
                    boolean isPlayingItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Compare cache items to the current track
                    AudioItem current = isPlayingItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked per item so the cancel from onStop ends the loop
                    // early; a cancelled task's result goes to onCancelled, which does nothing,
                    // instead of onPostExecute.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A completed download whose file is gone, or any completed
                                // download while the cache is unusable, is unlocked and counted as
                                // a change.
                                if (cacheItem.downloaded) {
                                    // Remove entries if the cache file is gone
                                    boolean isCached = cacheUsable && hasCachedFile(activity, cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheUsable && hasCachedFile(activity, cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setLocked(url, true);
                                    } else {
                                        // Otherwise, consider it to be uncached
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued items
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloading is allowed
                                // and the item is cacheable and not a live stream.
                                if (grandfatherStreaming && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingItem || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Apply the player state to the current item
                            if (isPlayingItem && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(url, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Remove entries if the cache file is gone
                                    boolean isCached = cacheUsable && hasCachedFile(activity, cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheUsable && hasCachedFile(activity, cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setLocked(url, true);
                                    } else {
                                        // Otherwise, consider it to be uncached
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; rows are rebound only when something changed, the task was not
         * cancelled and the list view still exists.
         */
        @Override
        protected void onPostExecute(Object res)
        {
            Boolean changed = (Boolean) res;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Force a re-bind of the items currently in view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService bound in onStart or playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; the cast assumes the bound service is
            // an AudioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Show correct button states if current track is paused
            if (audioService != null && isOwnPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Reconciles the two lists: if the service holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance; if it holds a different
            // non-empty list, both are left alone; if it holds nothing, the activity's list is
            // pushed to it. In the first and last cases auto-play is switched off in the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Use the current service playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Use this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over autoPlayOnStart and clears
                // it; each request plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean cacheBound;
    private PlaylistLoader cacheConnection;
    private AudioCacheService cacheService;
    /**
     * Receives the AudioCacheService bound in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is chosen before the sync task starts, so the task's lookups run
            // after Radio234652_cache.dat is selected.
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Radio234652_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio234652.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheService itself is cleared only in onStop.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Second stage of setting a track as a system sound, reached once WRITE_SETTINGS is settled:
     * it checks WRITE_EXTERNAL_STORAGE. The request code and track are stored first because the
     * rationale dialog and onRequestPermissionsResult finish the work later. With the permission
     * already granted the sound is applied at once; for example, code 2 and track 5 call
     * setTrackAsSound(5, TYPE_NOTIFICATION) and then reset both fields to -1.
     */
    private void applySoundOrRequestPermission(int requestCode, int trackPosition)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton)
                        {
                            // OK asks the system using the stored request code, so
                            // onRequestPermissionsResult can tell which sound type was meant; any
                            // other button drops the request.
                            switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio234652.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted; apply sound to track
            switch (requestCode) {
            // Request codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code
            // applies nothing but still resets the state.
            case 1:
                setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Reset the request state
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for a track: the title followed by whichever of artist, album and year
     * are non-empty in parentheses, then the URI for remote items, all wrapped by the listening_to
     * string. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). Without a
     * title only the URI is used, and a null item passes an empty text to listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String actualTrackTitle = item.title;
            if (actualTrackTitle != null && actualTrackTitle.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String trackYear = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Commas separate only the parts present, so none appears before the first one:
                // album and year alone give (Album, 1999) and year alone gives (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    actualTrackTitle += " (";
                    if (hasArtist) {
                        actualTrackTitle += artistName;
                        if (hasAlbum) {
                            actualTrackTitle += ", " + albumTitle;
                        }
                        if (hasYear) actualTrackTitle += ", " + trackYear;
                    } else if (hasAlbum) {
                        actualTrackTitle += albumTitle;
                        if (hasYear) actualTrackTitle += ", " + trackYear;
                    } else {
                        if (hasYear) actualTrackTitle += trackYear;
                    }
                    actualTrackTitle += ")";
                }
                text = actualTrackTitle;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String cleanUrl = item.uri;
                if (cleanUrl != null && cleanUrl.length() > 0) {
                    text += item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the manager service to load the saved list from Radio234652_playlist.json, passing
     * maxAge through as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.LOAD", null, this,
                Radio234652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Radio234652_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a track info fetch, invoked from the fetch callbacks or directly from
     * onPrepareDialog. Clearing infoTask and pendingItem first means a saved state no longer
     * records a fetch in progress; the dialog work is posted to the handler so it runs after the
     * current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String initialText;
                    // No stream details: the title alone, and an empty details text that
                    // onPrepareDialog hides.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        initialText = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added below the track title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // remaining lines list listener counts and bitrate from the same info.
                        initialText =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = initialText;
                    // Artist, album and year come from a file's tags; without them (a stream)
                    // those sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog creates the dialog in onCreateDialog; every showing is
                    // then filled from these fields in onPrepareDialog.
                    showDialog(DIALOG_AUDIO_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be a
     * different instance, then persists it as PLAYLIST_MODE; commit writes synchronously. A null
     * or empty message, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service is updated through its own setRepeatMode and the value
     * is stored as REPEAT_MODE, which getRepeatMode reads back with OFF as default.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that switches on the button id; cancelListener covers a back
     * press or outside touch, which fires no button.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when the argument is true and the service holds this
     * activity's list; otherwise play is shown. The buttons are looked up lazily because the
     * controls stub may not have produced them.
     */
    private void updatePlayPauseButtons(boolean isCurrentTrack)
    {
        boolean isCurrentPlaylist = isCurrentTrack && isOwnPlaylistPlaying();

        // Show play or pause
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from its background
     * thread. True only when the cache service is bound, the name is non-empty and a file exists
     * at the path the service builds for it.
     */
    static private boolean hasCachedFile(Radio234652 activity, String name)
    {
        // name may be null
        return activity.cacheService != null && name != null && name.length() > 0 && new File(activity.cacheService.getFilePath(name)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new. onPrepareDialog fetches live stream details only when this is
     * true.
     */
    private boolean isNewBadHtml(String cleanUrl)
    {
        return cleanUrl != null && !cleanUrl.equals(lastBadHtml);
    }

    /**
     * First stage for system sounds when the app cannot write system settings: it explains, then
     * opens the system page for this package with request code 50. onActivityResult picks up from
     * there and, if the permission was granted, continues to applySoundOrRequestPermission with
     * the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton)
                {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                        startActivityForResult(intent, 50);
                        // Returns to onActivityResult()
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. When the service's list is
     * another playlist entirely, nothing is changed. Otherwise the service's index is kept if it
     * still points at the playing item, or the playing item is looked up in newPlaylist by item
     * and then by URI. Example: the service plays X at index 3 and the reloaded list holds X at 5,
     * so newPlaylist gets index 5. The player state is then copied and the new list installed.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Update the service playlist with any changes
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // The comparison is with the activity's current list; when it matches, the index
                // search and the same-playlist check are skipped before the swap.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // Use the index if it's still valid and the track has not changed; otherwise,
                    // find the current track in the new playlist
                    if (newTrackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null) {
                            newTrackIndex = newPlaylist.indexOf(targetItem);
                            // If the list does not contain the item, try with its URI
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(targetItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // An invalid index, including -1, leaves newPlaylist's own index as it was.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copy the state from the current player
                newPlaylist.playerState = audioService.getState();
            }

            // Replace the old playlist with the updated one
            audioService.setPlaylist(newPlaylist);
            // Also reached when the service had no list at all, in which case newPlaylist is
            // installed without any index work.
            audioService.playerType = 3;
        }
    }

    private void showToast(final String message)
    {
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
     * Colours the control icons and texts. -1 means derive the colour: the toolbar theme's
     * foreground colour, or the previous themeColor when the theme attribute does not resolve.
     * tintColor becomes the theme's disabled colour for that foreground when the theme resolves,
     * and equals themeColor otherwise.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            // Calculate a theme color appropriate to the toolbar
            int tr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tr != 0) {
                int tc = ThemeUtils.getThemeColor(this, tr);
                int contentColor = ThemeUtils.getForegroundColor(tc);
                themeColor = contentColor;
            }
        } else {
            themeColor = color;
        }
        tintColor = themeColor;
        int tr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tr != 0) {
            int tc = ThemeUtils.getThemeColor(this, tr);
            tintColor = ThemeUtils.getDisabledColor(tc, themeColor);
        }

        // Apply changes to controls
        ImageView cntlView;
        cntlView = (ImageView)findViewById(R.id.play);
        if (cntlView != null) {
            // SRC_IN replaces every opaque pixel of the icon with themeColor, keeping the icon's
            // shape.
            cntlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        cntlView = (ImageView)findViewById(R.id.pause);
        if (cntlView != null) {
            cntlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        cntlView = (ImageView)findViewById(R.id.stop);
        if (cntlView != null) {
            cntlView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and an item at the index
     * exist, that the item is not a live stream and that a ringtone is only set on a device with a
     * phone radio; each failure shows a toast and stops. On success SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int which, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Get the current playlist entry
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(which)) {
                item = playlist.getItem(which);
            }
            if (item != null) {
                // Do not allow live streams
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Save the sound (type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM)
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null) {
            // If the controls are not visible, timeCurrentView will remain null
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current in the activity's list, then plays it through the service when the
     * adapter has an item there and audioService is set; otherwise only the index changes. The
     * play request goes through startService, so playback is started independently of the binding.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying look it up and set the title
            // again, since it writes the title only while this reference is null.
            trackTitleView = null;
            // After a disconnect the service reference can remain while serviceBound is false;
            // binding again with the play intent lets onServiceConnected refresh the display
            // instead.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            // If the controls are not visible, trackTitleView will remain null
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Lower-cases the category and appends _event, giving radio_event.
     */
    private static String getEventPrefix()
    {
        String eventCategory = "Radio";
        return eventCategory.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio234652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings page opened by requestWriteSettingsPermission.
     * The storage stage continues only if the permission is now granted and a request is still
     * pending; otherwise the pending request is dropped. super receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle permissions results
        switch (requestCode) {
        case 50:
            // Manifest.permission.WRITE_SETTINGS
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundOrRequestPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset the request state
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this activity's list to the service, replacing whatever list it held,
                // and starts the current index, or index 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service; otherwise
                // only the local index moves and the rows are redrawn, with no playback started.
                if (isOwnPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isOwnPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Context menu entries carry the track position as item id and the action as group id, as set
     * in onCreateTrackMenu and CacheMenu.addEntries. An item id of -1 belongs to no track and goes
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        final int itemGroupId = item.getGroupId();
        AudioItem audioItem;
        // Track info only records pendingItem and shows the progress dialog; onPrepareDialog then
        // starts the fetch that fills the info dialog.
        if (itemGroupId == 6) {
            // Start a dialog to get information about the item
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        Intent intent;
        switch (itemGroupId) {
        // For the three system sounds, WRITE_SETTINGS is settled first and WRITE_EXTERNAL_STORAGE
        // second; both stages carry the group id as request code and the position as track.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    applySoundOrRequestPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    applySoundOrRequestPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    applySoundOrRequestPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        case 4:
            if (shareAllowed) {
                intent = null;
                if (playlist != null) {
                    AudioItem targetTrack = playlist.getItem(position);
                    if (targetTrack != null) {
                        String text = buildNowPlayingText(targetTrack);
                        // Falls back to a message naming the app when the built text is empty.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppConfig.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // Download then play: the cache service receives, with the autoplay flag set, a
        // PendingIntent that sends AudioService a PLAY for this position, carrying the playlist
        // id, the manager prefix, the title and a PendingIntent that reloads the playlist file.
        case 11:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.next, because
                    // the system matches PendingIntents whose intents differ only in extras by
                    // request code; with flags 0 a matching earlier one would be returned with its
                    // old extras.
                    int code = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String targetTitle = audioItem.title;
                    Intent onComplete = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY",
                            null, this, AudioService.class);
                    onComplete.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", position);
                    onComplete.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        onComplete.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    onComplete.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio234652_PlaylistManager.getPrefix());
                    if (targetTitle != null && !targetTitle.isEmpty()) {
                        onComplete.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", targetTitle);
                    }
                    // Set an intent to load if the playlist is missing after re-activation
                    Intent loadIntent = Radio234652_PlaylistManager.createLoadIntent(this, "Radio234652_playlist.json");
                    onComplete.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, code, onComplete, 0);
                    if (autoplayIntent != null) {
                        // Start caching
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri,
                                false,
                                true, // Will autoplay the track
                                autoplayIntent);
                        } else {
                            Intent startCache = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCache.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                            startCache.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                            startCache.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startCache);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A null PendingIntent still consumes the menu choice, after a toast.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        case 12:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        Intent startCache = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startCache.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                        startCache.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                        startService(startCache);
                    }
                    return true;
                }
            }
            break;
        // Cancelling needs the bound cache service; there is no intent fallback.
        case 13:
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when the service holds this list and the position is its
        // current track.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        // Restart from the beginning: the current track of the service's list is sought to 0 and
        // its cached progress reset; any other track only has its cached progress reset, which
        // needs the bound cache service.
        case 18:
            if (audioService != null && playlist != null) {
                boolean restarted = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    restarted = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    restarted = true;
                }
                if (restarted) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent startCache = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        startCache.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                        startService(startCache);
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled by the switch reports the choice consumed even when its conditions
        // failed; only unknown groups reach super.
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and menu state, then decides where the
     * playlist comes from. The service is bound only in onStart, so audioService is still null
     * here and any auto-play is left to onServiceConnected or a later updateRecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234652_activity_title);
        // Music controls are visible
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id its layout gives it instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set survives.
        if (accentColor == -1) accentColor = AppConfig.getAccentColor(this);

        boolean gettingTrackInfo;
        boolean hasState = savedInstanceState != null;
        if (hasState) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was cut short by recreation; the list is then
            // loaded with max age 0 below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            // Restore any previous button state
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh creation, so a recreated activity does not
            // play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = !hasState && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its file and anything else
        // is built here. When it is busy, the list is left to the manager's broadcasts, handled
        // once onStart registers the receiver, and only the menu flags and the spinner are set up.
        if (!Radio234652_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234652_track_types, R.array.Radio234652_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a plain start the saved list is requested with a max age of
                // DateUtils.DAY_IN_MILLIS; with the info dialog open or a fetch pending, 0 is
                // passed.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built straight from the resource arrays, with
                // repeat from getRepeatMode and shuffle from getPlaylistMode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio234652/radio_playlist_802314_729177_234652";
                Playlist.PlaylistExpander loadedExpander = playlistExpander
                    .addTracks(this, R.array.Radio234652_track_files,
                        R.array.Radio234652_track_titles,
                        R.array.Radio234652_track_descriptions,
                        R.array.Radio234652_track_types);
                loadedExpander.addMode = Playlist.AddMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                // The built list is shown at once; updateRecyclerView skips its auto-play part
                // because audioService is still null.
                playlist = loadedExpander.build();
                updateRecyclerView();
            }
        } else {
            if (!hasState) {
                // Enable the playlist menu
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234652_track_types, R.array.Radio234652_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Follow the expansion if it's still going
            if (Radio234652_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad stuff
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
     * both OK and cancel clear showingTrackInfo so the dialog is no longer saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case DIALOG_AUDIO_INFO: {
            // Inflate a layout with scrollable text fields
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        case DIALOG_PROGRESS: {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next showDialog builds a fresh one; with no task running the listener changes
            // nothing.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return pd;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // share is shown as an action or removed according to showShareAction; refresh is kept
        // only when needRefreshAction, and a spinner requested before the menu existed starts now
        // that refreshItem is set.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Started when a Paused state arrives; stopTimeBlink ends it.
     */
    private void startTimeBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink()
    {
        // Also forces the time visible, since the blink may have stopped on its hidden phase;
        // nothing happens while the time view has not been looked up.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, so it must be set before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.SAVE", null, this,
                Radio234652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Radio234652_playlist.json");
        Radio234652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat items need a playlist and otherwise fall through to super;
     * shuffle items apply the mode and still pass the item to super. Returns false only when
     * neither this method nor super handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // Refresh first saves the scroll and play position, then rebuilds the list through the
            // manager.
            savePlaybackState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            // Share text comes from the service when it has a track, adding the URI for remote
            // items; otherwise from the activity's current track; when both give nothing, a
            // message naming the app is sent.
            String statusText = "";
            if (audioService != null && audioService.hasTrack()) {
                String currentTrackTitle = audioService.getNowPlayingText();
                if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                    statusText = getString(R.string.listening_to, currentTrackTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (statusText.length() > 0) statusText += " ";
                    statusText += item1.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (statusText.length() == 0) {
                statusText = getString(R.string.listening_to, AppConfig.getAppName(this, accentColor));
            }
            // Send an intent with message
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll position and play state every time the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the stored fields, or for the progress dialog starts the fetch
     * that will call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_AUDIO_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Populate the dialog
                TextView trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfo != null) {
                    // An empty or missing title shows track_has_no_title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    trackInfo.setText(title);
                }

                View heading = null, boxBar = null;
                TextView box = null;

                // Each of the five sections (artist, album, year, stream details, description)
                // shows heading, divider and text only when its text is non-empty, and hides all
                // three otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                boxBar = trackInfoView.findViewById(R.id.artist_line);
                box = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (boxBar != null) boxBar.setVisibility(View.VISIBLE);
                    if (box != null) { box.setText(trackInfoArtist); box.setVisibility(View.VISIBLE);}
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (boxBar != null) boxBar.setVisibility(View.GONE);
                    if (box != null) box.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                boxBar = trackInfoView.findViewById(R.id.album_line);
                box = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (boxBar != null) boxBar.setVisibility(View.VISIBLE);
                    if (box != null) { box.setText(trackInfoAlbum); box.setVisibility(View.VISIBLE);}
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (boxBar != null) boxBar.setVisibility(View.GONE);
                    if (box != null) box.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                boxBar = trackInfoView.findViewById(R.id.year_line);
                box = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (boxBar != null) boxBar.setVisibility(View.VISIBLE);
                    if (box != null) { box.setText(trackInfoYear); box.setVisibility(View.VISIBLE);}
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (boxBar != null) boxBar.setVisibility(View.GONE);
                    if (box != null) box.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                boxBar = trackInfoView.findViewById(R.id.shoutcast_line);
                box = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (boxBar != null) boxBar.setVisibility(View.VISIBLE);
                    if (box != null) { box.setText(trackInfoShoutcast); box.setVisibility(View.VISIBLE);}
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (boxBar != null) boxBar.setVisibility(View.GONE);
                    if (box != null) box.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                boxBar = trackInfoView.findViewById(R.id.description_line);
                box = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (boxBar != null) boxBar.setVisibility(View.VISIBLE);
                    if (box != null) {
                        box.setText(trackInfoDescription);
                        box.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (boxBar != null) boxBar.setVisibility(View.GONE);
                    if (box != null) box.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Picks a fetch by item type: a live stream whose URI isNewBadHtml accepts gets
            // MetadataFetchTask2 stream details, any other live stream shows empty details at
            // once, an asset is read from the app's assets with AssetInfoTask, and everything else
            // goes to MetadataFetchTask by URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask2.MetadataCallback listener = new MetadataFetchTask2.MetadataCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info, null);
                            }
                        };
                        MetadataFetchTask2 shoutcastTask = new MetadataFetchTask2(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        showTrackInfo(item, ShoutcastInfo.empty(), info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String sourceName = item.uri;
                        String dirName = playlist.folder;
                        // Example: folder radio and URI a.mp3 give radio/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String assetName =
                            (dirName != null && !"".equals(dirName) ?
                                dirName + "/" + sourceName : sourceName);
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetName)
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                                }
                            });
                        }
                    }
                    return;
                }
                MetadataFetchTask remoteInfoTask = new MetadataFetchTask(listener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }
            // No pending item, for example after its fetch was cancelled, so the progress dialog
            // is removed; posting defers the removal until this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the track context menu: item id is the position and the group id is the action read
     * back in onContextItemSelected. The ringtone entry appears only on devices with a phone
     * radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                CacheMenu.addEntries(menu, position, item, R.string.audio_context_menu_cancel_download);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
            // Only a granted first result applies the sound to the stored track; a denial or an
            // empty result does nothing beyond the reset below.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset the request state
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from another screen re-acts on the manager's stored status: an expanded list is
     * expanded again and a saved list is loaded with a one-day max age. Other statuses and
     * non-expandable lists change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            // Act on the state of the playlist
            PlaylistStatus status = Radio234652_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Data initialized in onCreate
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the saved value is the current
        // one rather than the last restored one.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info dialog
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save button state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the two services and registers the three receivers; onStop undoes each. The audio bind
     * counts as pending until onServiceConnected, while cacheBound takes bindService's return
     * value straight away.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev729177.app802314.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook up to audio service broadcasts
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Set controls and button state
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, stops the
        // cache sync, unbinds and unregisters what onStart set up, and drops cached views so they
        // are looked up again.
        super.onStop();

        if (playlistExpandable &&
                !Radio234652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache update task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also while the bind is only pending drops a connection whose callback has not
        // arrived yet.
        if (serviceBound || serviceBindPending) {
            // Unbind from the audio service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor)
    {
        // A swatch of -1 leaves the controls background alone; the content colour is applied
        // either way, and -1 there makes applyThemeColor derive one.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row as listIndex, read back by updateRecyclerView, and the
     * playlist's player state and current index, in this activity's own preferences. A list not
     * yet laid out reports NO_POSITION, stored as 0. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Get and save the current position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Start at the top if the view has not yet been initialized
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the current play state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A named file, so any code in the app opening the same name sees the same shuffle and repeat
     * values.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev729177.app802314.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the activity's list, then the service's, then SEQUENTIAL.
     * valueOf throws on a saved name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            // Use the current track list
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Defaults to OFF when nothing was saved; a saved name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void resetProgress()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True when the service holds a list that isSamePlaylist with the activity's list, whether or
     * not it is actually playing.
     */
    private boolean isOwnPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
     * available.
     */
    private boolean isGsmPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner starts and no request is left pending; without it the
     * request is recorded in showRefreshProgress for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean isReady = true;
        if (refreshItem != null) {
            // Start the cyclic progress animation
            MenuItemCompat.expandActionView(refreshItem);
            isReady = false;
        }
        showRefreshProgress = isReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Shows playlist in the list, creating the adapter on first use, and scrolls to the saved
     * listIndex. With both list and service present it then consumes a pending auto-play: the
     * requested track, or track 0 for autoPlayOnStart, plays only if the service is stopped or
     * paused on another list. Example: the service is playing another list, so nothing plays but
     * both requests are cleared.
     */
    private void updateRecyclerView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio234652));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the saved position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstMostVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstMostVisible);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The intent carries only resource ids; the template list with its name, modes and owner goes
     * through setCurrentPlaylist. SAVE_AFTER_EXPANDING makes the manager save the result itself.
     */
    private void expandPlaylist()
    {
        // Expand the list in the service
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234652_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio234652/radio_playlist_802314_729177_234652";
        playlistExpander.addMode = Playlist.AddMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Radio234652_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234652_track_files);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234652_track_titles);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234652_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234652_track_types);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Radio234652_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Refreshes the controls only when the service holds this activity's list. The title is
     * written only while trackTitleView is null, that is after playTrack or onStop cleared it;
     * while playing, the once-a-second progress loop is scheduled, and the buttons follow
     * isPlaying.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isOwnPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                String timeDisplay = time != -1 ? TimeFormatter.format(time) : "0:00";
                setTimeText(timeDisplay);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // There is no current track
                setTimeText("0:00");
            }
            // Show correct button states if current track is playing
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
