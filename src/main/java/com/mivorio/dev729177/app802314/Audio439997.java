/*
 * An Android activity that lists a playlist's tracks in a RecyclerView and plays them through a
 * bound AudioService. It also binds an AudioCacheService for downloads and hands playlist load,
 * expand and save work to Audio439997_PlaylistManager, which it starts with intents and hears back
 * from over in-process broadcasts. onCreate either builds the playlist straight from string-array
 * resources or asks the manager for a saved JSON copy. onStart binds both services and registers
 * three receivers, and onStop undoes each of those steps. The field playlist is the activity's
 * copy, handed to the service whenever a track is played or synced, and isPlaylistPlaying compares
 * the two copies to decide whether service broadcasts concern this screen.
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

// -----------------------------------------------------
// Audio activity
// -----------------------------------------------------
public class Audio439997 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Assigned in onCreate, but refreshList attaches the adapter only once there is a playlist to
     * show, so getAdapter() can return null before then; the methods below that use the adapter
     * check for that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Group ids for context-menu entries. onCreateTrackMenu adds each entry with one of these as
     * its group and the track's playlist index as its item id, and onContextItemSelected switches
     * on getGroupId() and reads the track index back from getItemId().
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
     * shown while metadata is fetched. It is then removed and DIALOG_TRACK_INFO shows the result.
     * They live in a separate numbering from the menu groups, so sharing the value 2 with a menu
     * group causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * REQUEST_SETTINGS is the startActivityForResult code for the write-settings screen. The three
     * permission codes are passed to requestPermissions and later pick the sound type (ringtone,
     * notification or alarm) in onRequestPermissionsResult and requestStoragePermission, so each
     * must stay distinct from the others.
     */
    private static final int REQUEST_SETTINGS = 50;
    private static final int REQUEST_FILE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_FILE_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_FILE_WRITE_PERMISSION = 3;

    /**
     * Saved-playlist file name passed to the manager on load, expand and save, and to
     * createLoadIntent, so every path reads and writes the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio439997_playlist.json";
    /**
     * Actions and extras understood by Audio439997_PlaylistManager. Intents are matched by exact
     * string equality, so these must equal the manager's own constants character for character.
     */
    private static final String ACTION_AUDIO_PLAYLIST_MANAGER_LOAD = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.LOAD";
    private static final String ACTION_AUDIO_PLAYLIST_MANAGER_EXPAND = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.EXPAND";
    private static final String ACTION_AUDIO_PLAYLIST_MANAGER_SAVE = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.SAVE";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_MAX_AGE = "com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String AUDIO_PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts sent back by the playlist manager; onStart registers PlaylistManagerReceiver for
     * exactly these five actions.
     */
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.ERROR";
    /**
     * Actions, extras and broadcasts shared with AudioService. PLAY carries the track index and
     * playlist id, START is used only for the first bind in onStart, and the five broadcasts are
     * the ones AudioServiceReceiver filters for.
     */
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev729177.app802314.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "com.mivorio.dev729177.app802314.audio.action.START";
    private static final String AUDIO_SERVICE_EXTRA_TRACK_INDEX = "com.mivorio.dev729177.app802314.extra.TRACK_INDEX";
    private static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE = "com.mivorio.dev729177.app802314.extra.PLAYER_TYPE";
    private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app802314.extra.PLAYLIST_ID";
    private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_SERVICE_EXTRA_TITLE = "com.mivorio.dev729177.app802314.extra.TITLE";
    private static final String AUDIO_SERVICE_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_SERVICE_EXTRA_STATE = "com.mivorio.dev729177.app802314.extra.STATE";
    private static final String AUDIO_SERVICE_EXTRA_SEEK_POSITION = "com.mivorio.dev729177.app802314.extra.SEEK_POSITION";
    private static final String AUDIO_SERVICE_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev729177.app802314.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_SERVICE_EXTRA_ERROR_MESSAGE = "com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE";
    private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = "com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = "com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = "com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_ERROR = "com.mivorio.dev729177.app802314.broadcast.ERROR";
    /**
     * Cache-service actions used when AudioCacheService is not bound yet. Delete and download are
     * then sent as startService intents instead of direct method calls.
     */
    private static final String ACTION_AUDIO_CACHE_DOWNLOAD = "com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_CACHE_DELETE = "com.mivorio.dev729177.app802314.AudioCache.action.DELETE";
    private static final String AUDIO_CACHE_SERVICE_EXTRA_FROM_URI = "com.mivorio.dev729177.app802314.extra.FROM_URI";
    private static final String AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY = "com.mivorio.dev729177.app802314.extra.AUTOPLAY";
    private static final String AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT";
    /**
     * Result broadcasts and request extras of SetRingtoneService; setRingtone fills the three
     * extras.
     */
    private static final String SET_RINGTONE_RINGTONE_SET = "com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR = "com.mivorio.dev729177.app802314.SetRingtoneService.ERROR";
    private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Extras read from the launching intent. AutoPlayTrack is honoured only on a fresh start, not
     * when the activity is recreated from saved state.
     */
    private static final String AUDIO_ACTIVITY_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String AUDIO_ACTIVITY_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityState sCompatHelper = new MivorioActivity.ActivityState();

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a state change may
     * blank or overwrite the title.
     */
    private String statusText;
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppConfig before any share action can use
     * it for the app name.
     */
    int accentColor = -1;
    /**
     * Refresh action item from the options menu, or null when the menu is not built yet or has no
     * refresh entry; showRefreshAction falls back to progressPending when it is null.
     */
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is on screen. Saved across recreation, and when set it
     * makes onCreate load the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * When set, the next service connection or refreshList with both a playlist and a service
     * starts track 0 and then clears the flag, so it fires at most once.
     */
    private boolean needsReload;
    /**
     * Whether the track resources describe a playlist the manager can expand. It chooses between
     * loading through the manager and building the list locally, and gates the manager calls in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; it follows playlistExpandable and survives
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh was started before the menu existed, so onCreateOptionsMenu can expand
     * the action view once refreshItem is available.
     */
    private boolean progressPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending permission request code and chosen track, with -1 meaning none. pendingRingtoneType
     * actually holds the playlist index of the context-menu row, which setRingtone takes as its
     * position argument; -1 is a safe sentinel because index 0 is a real track.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so quick mode toggles replace the visible text instead of queuing one
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * Contents of the track-info dialog, filled either from file tags or from stream status.
     * onPrepareDialog hides any section whose value is null or empty, and all six strings are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null only while the progress dialog is up. It is
     * saved as a Parcelable so a recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;

    /**
     * Tint colors for the player controls; these defaults hold until applyThemeColors replaces
     * them from the toolbar theme or palette.
     */
    private int iconColor = -0x20000001;
    private int inactiveIconColor = -0x20000001;

    /**
     * Gates for the context-menu entries and actions. The ringtone, notification and alarm entries
     * are added, while with shareAllowed false the share entry is never added and its handler does
     * nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. serviceStarted
     * records that a bind was requested before the connection arrived, so onStart does not bind
     * twice and onStop still knows to unbind.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Null until the cache service connects; the delete and download actions fall back to
     * startService intents while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * In-process broadcast manager; both registration in onStart and unregistration in onStop go
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is null while unregistered. onStart creates one only if its field is null, and
     * onStop unregisters it and nulls the field, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's copy of the playlist. It may be replaced by the service's copy when both are
     * the same playlist, or by the manager's current playlist after a load or expand.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily by their setters. onStop nulls titleView and seekBar so the next
     * update looks them up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView, totalTimeView;
    /**
     * Flipped on each blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkState = false;
    private PlaylistLoader playlistLoader;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared when its result arrives.
     */
    TrackInfoTask infoTask;
    private boolean resumed;
    /**
     * Created on the main thread with the activity, so every Runnable posted to it runs on the UI
     * thread; dialog removal and toasts from metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask syncTask;
    /**
     * HTML from the last stream whose status could not be parsed. It is volatile because it is
     * written from a metadata listener and read on the UI thread, and it is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured at creation.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent, or -1. It is consumed once by whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private static boolean initialized = true;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTimeText, so until then a tick does
            // nothing and blinkState is left unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // == CACHE CODE START ==
    // ==================================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // ==================================================================================================
    // == CACHE CODE END

    // == AUDIO SERVICE CODE START ==
    // ==================================================================================================
    /**
     * Gets notified when the connection to the AudioService is created or lost.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference; audioService may still be null
            // afterwards, which each use below checks.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover below, so it reflects whatever playlist the
            // service already holds; the later handover does not call it again.
            updatePlayerUi();

            if (audioService != null) {
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start blinking
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =  audioService.getPlaylist();

                // Three outcomes. If the service has no tracks it takes ours. If it holds the same
                // playlist, we adopt its copy so current index and state match the playing object.
                // Otherwise the service is playing some other playlist and is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the service's copy of our playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must point at the same object the service advances, or the
                    // highlighted row would drift from the playing track.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch request wins over needsReload. Both are cleared so a later reconnect
                // does not replay; for example, AutoPlayTrack=3 plays index 3 and resets
                // autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                } else if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // Shuffle and repeat icons come from this activity's preferences, not from the
            // service, so they are refreshed on every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    // ==================================================================================================
    // == AUDIO SERVICE CODE END

    // == CACHE SERVICE CODE START ==
    // ==================================================================================================
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // These two calls run before the sync task starts, so its hasEntry and getCacheItem
            // lookups happen after they have returned.
            audioCacheService.requestMergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio439997_cache.dat");
            // The activity field must be set before execute, because doInBackground reads playlist
            // and both services through it from a background thread.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio439997.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader is dropped together with the cache connection.
            playlistLoader = null;
        }
    };
    // ==================================================================================================
    // == CACHE SERVICE CODE END

    // == BROADCAST RECEIVERS CODE START ==
    // ==================================================================================================
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the broadcasts of the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Service broadcasts reach every registered receiver in the process, so anything sent
            // while another playlist is loaded in the service is ignored here.
            if (!isPlaylistPlaying()) {
                // Not our playlist playing, so we are not interested in the message
                return;
            }

            if (AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action)) {
                String strState = intent.getStringExtra(AUDIO_SERVICE_EXTRA_STATE);
                intent.getIntExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the extra is missing or not a PlaybackState name, so the
                // service must include a valid state in every STATE_CHANGED broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // A new track is being prepared. The title is taken from the service, the
                    // pause button is shown, blinking stops, and the progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before resetting. The title is blanked unless it already shows the
                        // no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button visible and starts blinking the current-time
                    // label until Playing, Preparing or Stopped calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action)) {
                // Progress is applied only while a seek bar is cached; the position is in the same
                // units as getDuration(), which set the bar's max.
                if (seekBar != null) {
                    int position = intent.getIntExtra(AUDIO_SERVICE_EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String strNowPlayingText = intent.getStringExtra(AUDIO_SERVICE_EXTRA_NOW_PLAYING_TEXT);
                // An empty text shows no_track. When the service is stopped and the title is
                // something other than no_track, the new text is replaced by an empty string,
                // matching the Stopped case above.
                if (strNowPlayingText == null || strNowPlayingText.length() == 0) {
                    strNowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            strNowPlayingText = "";
                        }
                    }
                }
                setTitleText(strNowPlayingText);
            } else if (!AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action) && AUDIO_SERVICE_BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(AUDIO_SERVICE_EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    // ==================================================================================================
    // == BROADCAST RECEIVERS CODE END

    // == PLAYLIST MANAGER CODE START ==
    // ==================================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Take over the loaded playlist
                boolean autoPlay = true;
                // Handover is skipped when there is no service or it holds a different playlist; a
                // service with no playlist at all still gets ours. The check runs against the old
                // playlist field, before it is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }
                // Modes are read before the swap and written onto the new object, so a loaded
                // playlist takes the user's saved shuffle and repeat choices rather than the ones
                // stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot, which expandPlaylist and
                // savePlaylist also write before starting the manager.
                Playlist newPlaylist = Audio439997_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first, so the new list takes over the service's current index and state
                    // before the adapter redraws it and before it is written back to disk.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start blinking
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved copy came back, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Take over the expanded playlist
                boolean autoPlay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio439997_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if (!AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action) && AUDIO_PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                String strStatus = intent.getStringExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_STATUS);
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // ==================================================================================================
    // == PLAYLIST MANAGER CODE END

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SET_RINGTONE_RINGTONE_SET.equals(action)) {
                SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public Audio439997() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return sCompatHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILE_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_FILE_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_FILE_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private static String getEventName() {
        // Builds "audio_event" from the type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio439997_activity_title);
    }

    private boolean hasPhone() {
        // A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
        // missing TelephonyManager also counts as a phone.
        boolean phoneExists = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneExists = false;
        }
        return phoneExists;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        int itemId = item.getItemId();

        // Entries without a track id belong to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries first need the write-settings grant. If it is already present the
            // storage permission is requested next; otherwise a dialog leads to the settings
            // screen, and onActivityResult resumes the same chain.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_FILE_WRITE_PERMISSION, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_FILE_WRITE_PERMISSION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_FILE_WRITE_PERMISSION, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_FILE_WRITE_PERMISSION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_FILE_WRITE_PERMISSION, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_FILE_WRITE_PERMISSION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        // The share text is built from the row's tags; when that text is empty the
                        // app name is used instead.
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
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
            case CONTEXT_MENU_TRACK_INFO:
                // Only records the item and shows the progress dialog; the actual fetch starts in
                // onPrepareDialog, which runs on every showDialog.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_STREAM:
                // Both play entries play the row by index; the adapter decides whether it streams
                // or uses a cached copy.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop apply only when the row is the service's current track in this
                // same playlist; otherwise the branch breaks and the item still counts as handled.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the playing row the service seeks to 0 and the stored progress is reset.
                    // For any other row only the cache's stored progress is reset, which needs the
                    // cache service bound. The list then redraws.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Called directly when bound; otherwise the URI goes in a DELETE intent
                        // and startService starts the cache service to handle it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_AUDIO_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only cacheable, non-live items can be downloaded, so live rows fall
                        // through without action.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                String uri = audioItem.uri;
                                Intent intent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, uri);
                                intent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Download-and-play builds the AudioService PLAY intent up front and hands it,
                    // wrapped in a PendingIntent, to the cache service to fire once the file has
                    // been downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        PendingIntent cacheEventIntent = null;

                        // IdGenerator.next() gives each PendingIntent its own request code.
                        // PendingIntents with equal intents and request codes share one token, and
                        // with flags 0 an existing token keeps its old extras, so a repeated code
                        // would play the wrong track.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        serviceIntent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, itemId);
                        serviceIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            serviceIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        serviceIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_MANAGER_PREFIX, Audio439997_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra(AUDIO_SERVICE_EXTRA_TITLE, title);
                        }

                        // Intent that reloads the playlist, handed to the audio service
                        Intent loadIntent = Audio439997_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Intent that plays the track once the cache service has downloaded it
                        cacheEventIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        if (cacheEventIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, cacheEventIntent);
                            } else {
                                // Without a bound service the download is requested by intent,
                                // with the autoplay flag set and the PendingIntent passed as an
                                // extra.
                                serviceIntent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                String uri = audioItem.uri;
                                serviceIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_FROM_URI, uri);
                                serviceIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY, true);
                                serviceIntent.putExtra(AUDIO_CACHE_SERVICE_EXTRA_AUTOPLAY_INTENT, cacheEventIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio439997_activity_title);

        // The player controls live in a stub that is inflated before any of their buttons are
        // looked up. NO_ID leaves the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are filled here and reused by updatePlayPauseButtons, which
        // looks them up again only if they are null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code dereferences recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppConfig.getAccentColor(this);
        }

        boolean showTrackInfo = false;

        // Keys must match onSaveInstanceState. A saved pendingItem means a track-info fetch was
        // under way, so showTrackInfo forces a fresh playlist load and the dialog reappears.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUDIO_ACTIVITY_EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(AUDIO_ACTIVITY_EXTRA_FROM_NOTIFICATION, false);
        }

        needsReload = false;
        // If the manager is not busy, an expandable playlist is loaded through it with a max age
        // of 86,400,000 ms (24 * 3600 * 1000, one day) or 0 when a track-info dialog is being
        // restored. Otherwise the list is built straight from the resource arrays.
        if (!Audio439997_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio439997_track_types, R.array.Audio439997_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24 * 3600 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio439997/playlist_802314_729177_439997";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio439997_track_files, R.array.Audio439997_track_titles, R.array.Audio439997_track_descriptions, R.array.Audio439997_track_types);
                loaded.addMode = Playlist.AddMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is still working from an earlier instance, so this activity waits for
            // its broadcast. The flags are derived again only on a fresh start, since restored
            // state already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio439997_track_types, R.array.Audio439997_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio439997_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the tint from the toolbar theme; onToolbarSwatchReady
        // may call it again with a palette color.
        applyThemeColors(-1);
    }

    /**
     * -1 means no color was passed and the foreground of the toolbar theme is used. Since -1 is
     * also the int value of opaque white, a white indicator takes this theme path too. The
     * inactive tint is derived from the theme and the active tint, falling back to the active tint
     * when the theme attribute is missing.
     */
    private void applyThemeColors(int toolbarIndicatorColor) {
        // If the color was not passed, get it from the theme
        if (toolbarIndicatorColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                toolbarIndicatorColor = ThemeUtils.getForegroundColor(themeColor);
                iconColor = toolbarIndicatorColor;
            }
        } else {
            iconColor = toolbarIndicatorColor;
        }

        // Other colors depend on the indicator color
        inactiveIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getDisabledColor(themeColor, iconColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later set the real mode colors.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The view is found on first use and cached; if the layout lacks it the text is dropped
     * silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playOnly) {
        // Pause shows only when playing is requested and the service holds this playlist. For
        // example, a service playing another screen's playlist keeps play visible here, and
        // exactly one of the two buttons is visible.
        boolean isPlaying = playOnly && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Status is playing only if it's us playing here
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Status is playing only if it's us playing here
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts its current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause: {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service holds this playlist, next and previous go through it
                // (isPlaylistPlaying also guarantees a non-null service). Otherwise only the local
                // cursor moves, and the redraw shows the new current row for the next play.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // The tap toggles between the two shuffle modes and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, each step persisted and
                // announced by toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
                break;
            default:
                break;
        }
    }

    private void updatePlayerUi() {
        // Looked up again on every call. The enabled branch applies only while the service holds
        // this playlist; otherwise the bar is disabled and the labels reset.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Show the position of the loaded track
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no cached view, no
                    // status yet, or the no_track placeholder; playTrack nulls titleView to force
                    // this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the 1-second progress loop, which keeps re-posting itself while
                        // the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags seek the service, so setProgress calls driven by
                        // broadcasts do not feed back into seeks; while the service plays another
                        // playlist, only the label follows the drag.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Even when the service holds this playlist, the pause button shows only while it
                // is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Make the seekbar disabled
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopBlinking();

            // Refresh the track rows
            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
            if (rvAdapter != null) {
                rvAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once a second. The loop ends when playback stops or the seek bar has been
     * dropped in onStop. A -1 position is passed to setProgress, which ProgressBar clamps to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag, so a later recreation does not
                            // bring the dialog back.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch and removes the dialog, so the
                        // next request creates it afresh and runs onPrepareDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return loadingDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title string; every other section
                        // collapses its heading, divider and text when its value is empty.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Restore the saved scroll position
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams query stream status, bundled assets read tags through a file
                // descriptor, and other URIs fetch tags by address.
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    final AudioItem pendingAudioItem = audioItem;
                    boolean isStream = pendingAudioItem.type.isLiveStream();
                    if (isStream) {
                        // Returns false only when the URI equals lastBadHtml; in that case empty
                        // info is shown without a fetch.
                        boolean isNewBad = hasNewBadHtml(pendingAudioItem.uri);
                        if (!isNewBad) {
                            showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
                        } else {
                            pendingItem = pendingAudioItem;
                            TrackInfoChangeListener listener = new TrackInfoChangeListener() {
                                @Override
                                public void trackInfoChanged(AudioItem trackItem, ShoutcastInfo trackInfo, String path, String html) {
                                    // A null result with HTML means the status page could not be
                                    // parsed; the HTML is kept, and the dialog still opens with
                                    // the track's own title and description.
                                    if (trackInfo == null && html != null) {
                                        lastBadHtml = html;
                                    }

                                    showTrackInfo(pendingAudioItem, trackInfo);
                                }
                            };
                            MetadataFetchTask2 streamTask = new MetadataFetchTask2(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{pendingAudioItem.uri});
                        }
                    } else {
                        pendingItem = pendingAudioItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags fill artist, album and year; a stream's status
                                // goes through showTrackInfo instead.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = pendingAudioItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = pendingAudioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (pendingAudioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder when it has one,
                                // e.g. folder "audio" and uri "intro.mp3" give "audio/intro.mp3".
                                String path;
                                String fname = pendingAudioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    path = fname;
                                } else {
                                    path = folder + "/" + fname;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted so the dialog removal runs after the current
                                    // onPrepareDialog and showDialog calls have returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio439997.this, getString(R.string.no_track_info_for_error, pendingAudioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] { pendingAudioItem.uri });
                        }
                    }
                } else {
                    // No pending item, for example after a cancel raced a recreation; the spinner
                    // is removed and a generic no-info toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio439997.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then builds and shows the dialog on the main thread. Artist,
     * album and year are blanked, so only title, stream status and description appear.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Now that we have gotten the metadata, remove the holder dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfoText = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // The identity check against ShoutcastInfo.empty() means only that returned
                    // object counts as empty. A song title is appended after two line separators,
                    // and a nonzero status shows as online.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        trackInfoText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Click on a track starts the track
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasNewBadHtml(String path) {
        // A null path never counts as new, and the comparison is against the stored string
        // lastBadHtml.
        if (path == null) {
            return false;
        }
        if (path.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The cursor moves before the lookup, so the row redraw and a later play both use this
            // index.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter attached yet, nothing is played even
        // though the cursor has moved.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(AUDIO_SERVICE_EXTRA_TRACK_INDEX, position);
                startService(intent);
                titleView = null; // Force it to get a copy
                // When not yet bound, the same play intent is used to bind, and serviceStarted
                // stops onStart from binding again; once bound, the UI refreshes immediately.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playlistConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
            }
            CacheMenu.addEntries(menu, id, audioItem, R.string.audio_context_menu_cancel_download);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are taken from the stored modes each time the menu opens, so they match
        // changes made with the on-screen indicators.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = modeMenu != null ? modeMenu.getSubMenu() : null;
        if (subMenu != null) {
            modeMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeMenu != null) {
                modeMenu.setChecked(true);
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        subMenu = modeMenu != null ? modeMenu.getSubMenu() : null;
        if (subMenu != null) {
            int repeatMode = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    repeatMode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatMode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMode = R.id.repeat_mode_all;
                    break;
                default:
                    repeatMode = R.id.repeat_mode_off;
                    break;
            }
            modeMenu = subMenu.findItem(repeatMode);
            if (modeMenu != null) {
                modeMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The shuffle items change the mode without setting handled, so they also pass to the
        // superclass. The repeat items count as handled only when a playlist exists.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                String songText = "";
                // Share text prefers the service's now-playing text (ignoring no_track) plus a
                // remote track's URI. It then falls back to the local current item, and finally to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    songText = audioService.getNowPlayingText();
                    if (songText != null && songText.length() > 0 && !songText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += trackItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            text = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, accentColor));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            // Unhandled items go to the superclass.
            return super.onOptionsItemSelected(menuItem) ? true : false;
        }
        return true;
    }

    /**
     * maxAge is in milliseconds and is passed to the manager with the file name.
     * PlaylistManagerReceiver handles the reply; NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_AUDIO_PLAYLIST_MANAGER_LOAD,
            null, Audio439997.this, Audio439997_PlaylistManager.class);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_MAX_AGE, maxAge);
        startService(intent);
    }

    /**
     * The shell playlist (name, modes, owner) must be in the manager's static slot before
     * startService, because the manager expands into it using the resource ids below. The
     * application context keeps the intent independent of this activity instance. Refresh progress
     * shows until EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_AUDIO_PLAYLIST_MANAGER_EXPAND,
                null, Audio439997.this.getApplicationContext(), Audio439997_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio439997/playlist_802314_729177_439997";
        expander.addMode = Playlist.AddMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio439997.this.getClass().getName();
        Audio439997_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio439997_track_files);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio439997_track_titles);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio439997_track_descriptions);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio439997_track_types);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards, so its row layout and
        // listeners stay bound to this activity.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio439997));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        // Restores the scroll position stored under listIndex by savePlaybackState, defaulting to
        // the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            Playlist servicePlaylist = null;
            // Auto-play runs only if the service is stopped, or paused on another playlist. For
            // example, a paused session of this same playlist is left alone. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                autoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsReload = false;
            } else if (needsReload) {
                servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                autoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlay) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed from preferences on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            // See if the playlist has been refreshed in the meantime
            PlaylistStatus status = Audio439997_PlaylistManager.getStatus(Audio439997.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio439997_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Unconditional, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreate. pendingItem is stored only while a fetch is under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the last known value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously before the activity may go away.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and uses the active tint. SEQUENTIAL and
     * unknown modes show the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int shuffleColor;
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    shuffleColor = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ by tint (inactive vs active),
     * while ONE_TRACK uses the repeat-one drawable. The final setColorFilter call decides the
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int repeatColor;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = iconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API 23 writing system settings needs a user grant checked with
     * Settings.System.canWrite; older versions grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by which; backing out of the
        // dialog goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request and track, then takes one of three paths: a rationale dialog, a direct
     * request answered in onRequestPermissionsResult, or, when already granted, setting the sound
     * at once and clearing the pending fields.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because the click
                                // arrives later; the field holds the same value unless another
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio439997.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // External write permission is already available, so set the sound right away
            switch (requestCode) {
                case REQUEST_FILE_WRITE_PERMISSION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_FILE_WRITE_PERMISSION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_FILE_WRITE_PERMISSION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package; the user's return lands in
     * onActivityResult with REQUEST_SETTINGS, where the storage step continues.
     */
    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; canWriteSettings is checked again, and the
        // storage-permission step runs only if both pending values are still set.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for TYPE_RINGTONE. Only then does SetRingtoneService get the item,
     * folder and type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // We can't write the ringtone file so indicate an error
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, item);
                intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then persists it under REPEAT_MODE,
     * where getRepeatMode reads it back. A null description, as the menu passes, makes no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The local list is shuffled here. The service's list is shuffled separately unless there is
     * no local playlist or isCopyOf reports it as a copy of the local one. The mode is persisted
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isCopyOf(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * A private preferences file shared by every instance of this activity. It holds only the two
     * modes, separate from getPreferences(0), which holds the scroll and cursor data.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev729177.app802314.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored name wins, defaulting to SEQUENTIAL; valueOf throws if a name stored there is not
     * a ShuffleMode constant. The fallback chain of playlist, service, then SEQUENTIAL is reached
     * only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, keyed REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    // Hands the given playlist to the service, keeping the track the service is on
    private void syncPlaylistWithService(Playlist trackList) {
        if (audioService == null || trackList == null) {
            return;
        }

        // If the service holds a different playlist, the method returns without handing over. Both
        // callers pass the playlist field itself, so matches compares against the same list.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(trackList)) {
                    return;
                }
                // When the service's cursor no longer agrees with its playing item, that item is
                // searched for in the new list, first as an object and then by URI. For example, a
                // track at index 4 of the old list and index 6 of the new one gives index 6.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = trackList.indexOf(currentItem);
                        if (index == -1) {
                            index = trackList.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (trackList.isValidIndex(index)) {
                    trackList.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state before it replaces the
            // service's copy.
            trackList.playerState = audioService.getState();
        }
        audioService.setPlaylist(trackList);
        audioService.playerType = 0;
    }

    /**
     * Ending blinking needs the label to exist; it is left visible so a paused blink cannot strand
     * it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTitleText(String text) {
        // The status is recorded even when the view is missing, so it can be saved and compared
        // later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts; for example album "Live" and
     * artist "Band" give "Intro (Live, Band)". Remote items append their URI, and an untitled item
     * uses the URI alone. The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String songText = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    songText = title + " (";
                    if (hasAlbum) {
                        songText += album;
                        if (hasArtist) {
                            songText += ", " + artist;
                        }
                        if (hasYear) {
                            songText += ", " + year;
                        }
                    } else if (hasArtist) {
                        songText += artist;
                        if (hasYear) {
                            songText += ", " + year;
                        }
                    } else if (hasYear) {
                        songText += year;
                    }
                    songText += ")";
                } else {
                    songText = title;
                }
                if (item.isRemote()) {
                    if (songText.length() > 0) {
                        songText += " ";
                    }
                    songText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    songText = item.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, songText);
        return text;
    }

    /**
     * Empty text is ignored, and the single cached toast is updated in place.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view now, or defers it through progressPending until
     * onCreateOptionsMenu has a menu item.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The playlist goes into the manager's static slot before startService, because the manager
     * saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent (ACTION_AUDIO_PLAYLIST_MANAGER_SAVE,
                null, Audio439997.this, Audio439997_PlaylistManager.class);
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio439997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Called when the color palette is ready
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, final int toolbarIndicatorColor) {
        // -1 means no status-bar color; otherwise it colors the controls strip, then the controls
        // are re-tinted from the indicator color.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarIndicatorColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same layout as in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);
    }

    // Syncs the cache states of the playlist's tracks with the cache and audio services
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the playlist and both services
         * through it.
         */
        Audio439997 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so unboxing is safe. The redraw is skipped
            // when cancelled, as onStop does.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Requires both a playlist and the cache service; with the audio service present it
            // also reconciles each row's play state.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                AudioItem playingItem = null;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of that playlist's track.
                    playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(playingItem);
                            // A downloaded entry whose file is gone, or whose cache is unusable,
                            // is unlocked. An entry marked DOWNLOADED but not flagged downloaded
                            // is locked if its file exists, and reset to NONE otherwise.
                            if (activity.audioCacheService.hasEntry(cachePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachePath);
                                if (cacheItem.downloaded) {
                                    if (!cacheUsable
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setLocked(cachePath, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cacheUsable
                                                || activity.audioCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() <= 0
                                                || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setLocked(cachePath, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState oldState = cacheItem.state;
                                // Queued downloads resume when the network allows, for cacheable
                                // non-live items only. Rows left in PLAYING or STREAMING that are
                                // not the service's current track become STOPPED.
                                if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves the row's state unchanged.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(cachePath, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(cachePath, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no play states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachePath = item.uri;
                            if (activity.audioCacheService.hasEntry(cachePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachePath);
                                if (cacheItem.downloaded) {
                                    if (!cacheUsable
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() <= 0
                                        || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setLocked(cachePath, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cacheUsable
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setLocked(cachePath, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            Boolean result = new Boolean(changed);
            return result;
        }
    }
}
