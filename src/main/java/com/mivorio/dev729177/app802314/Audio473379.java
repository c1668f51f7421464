/*
 * Shows a soundboard track list in a RecyclerView and drives playback through two bound services:
 * an audio service for playing and a cache service for downloads. The activity calls these
 * services directly through their binder references and also starts them with action intents. The
 * playlist is built on the spot from resource arrays or, when those arrays allow expansion, comes
 * from a playlist manager service that loads, expands and saves a JSON file and answers with local
 * broadcasts. Per-track context menus set ringtones after permission checks, share text, control
 * downloads and fetch track info shown in two managed dialogs. onStart binds and registers; onStop
 * unbinds, unregisters and saves.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-menu listener, so one instance receives every list and button event.
 */
public class Audio473379 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Created in onCreate with a LinearLayoutManager; updateAdapter, playTrackAt and the receivers
     * read its adapter and assume it is a PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and updateAdapter to store and restore the first fully visible
     * row across sessions.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Only passed to AppConfig.getAppName when building fallback share text.
     */
    int stationId = -1;
    /**
     * The list's data source; it is replaced by the manager's playlist on load or expand
     * broadcasts, and it may be swapped for the service's own instance when the service already
     * holds the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ringtone kind waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1
     * when nothing is pending. Each permission outcome resets it.
     */
    private int pendingRequestType = -1;
    /**
     * Track index paired with pendingRequestType; -1 when no request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * One Toast kept for repeat-mode messages, so a new message replaces the text of the shown
     * toast instead of queueing another toast.
     */
    private Toast toast = null;
    private int flagsA = -536870913;
    private int flagsB = -536870913;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; onStart and playTrackAt
     * bind only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind twice while a connection is still
     * pending; onStop unbinds if either flag is set.
     */
    private boolean serviceStarting = false;
    /**
     * Binder-obtained cache service; null until cacheConnection connects, and each caller then
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Binder-obtained audio service; null before connection and after onDestroy, so every use is
     * guarded.
     */
    private AudioService audioService;
    private int finishCountdown = -1;

    /**
     * Cached lookup of the track_title view; onStop and playTrackAt clear it so showStatus finds
     * it again.
     */
    private TextView titleView;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays it once refreshItem is known.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item stays in the menu; true for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays call for manager-driven loading; gates onRestart reloads and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
     * and onUserLeaveHint let playback continue through a configuration change.
     */
    private boolean configChanging;

    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so the null checks keep registration to once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds bindService's return value, so onStop unbinds only a binding the system accepted.
     */
    private boolean cacheBound;
    /**
     * Reconciles cache entries after the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flags that decide which entries onCreateTrackMenu adds and which branches
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuVisible = false;

    /**
     * Lazily looked up from R.id.time_current by whichever code first needs it.
     */
    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Visibility applied on the next blink; flipped after use so successive runs alternate between
     * shown and hidden.
     */
    private boolean timeBlinkState;
    /**
     * Each run toggles the current-time label between visible and invisible; it does nothing until
     * that view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if  (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Keeps the last toolbar color reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text shown by showStatus, saved in the instance state so onCreate can show it again
     * after recreation.
     */
    private String statusText;

    /**
     * Static, so every instance shares one lookup for isParentReachable.
     */
    private static MivorioActivity.ActivityState parentLookup = new MivorioActivity.ActivityState();

    /**
     * True while the track-info dialog (id 2) is meant to be visible; saved and restored so the
     * dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by dialog 2, filled by the fetch callbacks and by showTrackInfo, and saved in the
     * instance state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Vertical scroll of the description; restored by a posted scrollTo when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; a non-null value after recreation tells onCreate a fetch
     * was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so onDestroy and the progress dialog's cancel can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads; set by the
     * metadata error callback for response codes -3 and -1.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first of
     * onServiceConnected and updateAdapter to have both a playlist and a service plays it and
     * resets the field.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the playlist and service are both ready; onCreate sets it
     * false.
     */
    private boolean autoPlayFirst;

    /**
     * Built without a looper argument, so it posts to the thread that constructs the activity, the
     * UI thread; the fetch code uses it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later through the seek bar only while the service reports playing. A position of -1
     * sets the bar to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // When playback has stopped the chain ends here; something must post the runnable
                // again to resume updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int initialRotation = -1;

    private static boolean isFirstLaunch = true;

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1) for a row
     * already gone from the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // called when user selects an item in the List
        if (position < 0) {
            return;
        }

        int selectedIndex = position;
        playTrackAt(selectedIndex);

        String eventName = Audio473379.getEventName();
        String screenPath = getActivityTitleForAnalytics();

    }

    /**
     * Fills the long-press menu for one row. Each entry's group id encodes the action and its item
     * id carries the row position, which onContextItemSelected decodes. Nothing is added for a
     * null playlist or an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check
            // setRingtone repeats.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Group 6 is always offered; it opens the progress dialog that fetches track info.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Adds the cache-related entries, passing the row and the cancel-download label.
            CacheMenu.addEntries(menu, position, item, R.string.audio_context_menu_cancel_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473379_activity_title);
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

    /**
     * Asks the shared static lookup whether a parent activity reached with the "material" key
     * exists.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id selects the
     * action. Ids of -1 and unknown groups go to the superclass. Most download and delete branches
     * call the bound cache service when it is connected and otherwise start AudioCacheService with
     * an equivalent action intent carrying the track URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored in pendingItem and dialog 3 is shown; onPrepareDialog for
        // id 3 reads pendingItem and starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1, 2 and 3 pass their own number as the ringtone kind, and that same number later
        // serves as the permission request code.
        switch (groupId) {
            case 1:
                // Writing system ringtone settings needs the write-settings grant first; without
                // it, a confirmation dialog sends the user to the settings screen and
                // onActivityResult resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download-then-play: live streams and non-cacheable items are skipped. A
            // PendingIntent to the soundboard service's PLAY action is handed to the cache
            // download with autoplay on, so playback starts from the service after the file is
            // fetched.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps each one distinct, since
                        // intents that differ only in extras would otherwise resolve to the same
                        // PendingIntent and share stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, this, SoundboardService.class);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix and the PendingIntent for a load intent let the
                        // service reload this playlist from its JSON file.
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX", Audio473379_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio473379_PlaylistManager.createLoadIntent(this, "Audio473379_playlist.json");
                        // This PendingIntent also gets its own request code, so it does not
                        // collide with the play intent built next.
                        playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // startDownload's two booleans match the AUTOPLAY true extra sent in
                            // the intent fallback below.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName = Audio473379.getEventName();
                            String screenPath = getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only: same filters as group 11, but the download starts with AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancel needs the bound service; with no binding the choice is consumed without
            // effect.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the chosen track through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                String eventName = Audio473379.getEventName();
                String screenPath = getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when the service holds this same playlist and the chosen row is
            // its current track; otherwise the choice is consumed silently.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            // Stop uses the same guard as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Rewind to start: for the current track of this playlist the player seeks to 0 and
            // the cached progress is reset. For any other row only the cached progress is reset,
            // and this requires the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    // Rows show progress from the cache service, so the list is redrawn only when
                    // something changed.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete cached file, directly or through the DELETE action intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, and chooses how to get
     * the playlist. The manager may already be working, the arrays may need manager loading, or
     * the playlist can be built from resources at once. The service bindings happen later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473379_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrack = false;
        // The bundle keys here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was cut off by recreation, so it counts as
            // showing track info for the age choice below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrack = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // Redisplays the last status message, such as a service error, after recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Read only on a fresh start, so recreation after a rotation does not replay the
            // auto-play request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle it is started here. When it is busy, its broadcast will deliver
        // the playlist later.
        if (!Audio473379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473379_track_types, R.array.Audio473379_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day, sent to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = 86400000;  // 1 day
                // A restored track-info dialog lowers the allowed age to 0 before the load is
                // requested.
                if (showingTrack || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Fixed playlist: built from the title, file, description and type arrays, using
                // the stored repeat mode and the shuffle mode. It gets the same name the manager
                // path uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio473379/playlist_802314_729177_473379";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio473379_track_files, R.array.Audio473379_track_titles, R.array.Audio473379_track_descriptions, R.array.Audio473379_track_types);
                trackExpander.addMode = Playlist.AddMode.MANUAL;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473379_track_types, R.array.Audio473379_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if (Audio473379_PlaylistManager.isExpanding(this)){
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Saved for onPause's rotation comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Retries the ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a real exit but not when the activity is only recreated for a
     * configuration change. It also cancels any track-info fetch so its callback does not touch a
     * dead activity.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * After returning from the background, an expandable playlist is refreshed by manager status:
     * EXPANDED triggers a new expansion, SAVED a load limited to one day's age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio473379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds the soundboard service (START action, player type 1) unless a binding exists or is
     * pending. It binds the cache service on each start and registers the three local receivers.
     * onStop reverses each step, so the pair must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from preferences each start, so a setting changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; the returned flag records whether
        // onStop must unbind.
        cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Service state, position, track and error broadcasts drive the list and seek bar through
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService arrive here.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error results of the playlist manager arrive here,
        // each under this activity's own action prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds, the remembered ringtone request continues; otherwise the pending values
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means no color was extracted, so the previous value is kept.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Inflates the list menu, then keeps or removes share and refresh by the flags. A spinner
     * requested before the menu existed is started now that the refresh item is known.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            // Clearing the field makes startRefreshProgress queue rather than expand a stale item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode; any unexpected mode
     * falls through to the OFF entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeChange = repeatMenu.findItem(id);
                if (repeatModeChange != null) {
                    repeatModeChange.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices locally and passes anything unhandled to the superclass, returning its
     * answer.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // Stores the scroll position first so updateAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                String eventName = Audio473379.getEventName();
                String screenPath = getActivityTitleForAnalytics();

                break;
            }
            // Both shuffle choices are marked unhandled and go to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Repeat choices need a playlist; without one they also go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share: {

                // Builds share text from what the service is playing. The now-playing text is used
                // unless it is empty or the "no track" placeholder, and a remote item's URI is
                // appended. Without a track, the description of the playlist's current item is
                // used; empty text falls back to the app name.
                String artistAlbum = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        artistAlbum = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (artistAlbum.length() > 0) {
                            artistAlbum += " ";
                        }
                        artistAlbum += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    artistAlbum = this.describeItem(playlist.getCurrentItem());
                }
                if (artistAlbum.length() == 0) {
                    artistAlbum = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", artistAlbum);
                startActivity(sendIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Leaving by Home or a switch to another app stops playback, unless the exit is part of a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    /**
     * Writes every key onCreate reads back. The description scroll offset is captured from the
     * live dialog view only while track info is showing; otherwise the last stored offset is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
     * The framework calls this only when the activity is destroyed for a configuration change, so
     * the flag tells onDestroy to keep playing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when the screen is left with the same rotation as at creation. A changed
     * rotation is treated as a rotation, so playback continues. It then stores the list position
     * and clears the configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        // Saved on every pause so the next updateAdapter scrolls back to the same row.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, which would
     * write it anyway. It then cancels the sync task, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio473379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The starting flag counts too, because bindService was already called and the connection
        // must be released.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Collapses any spinner and clears the pending flag, so nothing is replayed on the next
        // menu build.
        stopRefreshProgress();
    }

    /**
     * Supplies the layout the base class installs; onCreate's findViewById calls rely on
     * audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Links this activity to the soundboard service. When the service connects, the two playlists
     * are reconciled and any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef, so the activity calls it
            // directly.
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            // An empty service receives this playlist. A service already holding the same playlist
            // keeps its own instance, which the activity and adapter adopt so current index and
            // state are shared. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is tried here because the service may connect after the playlist is
                // ready; updateAdapter covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Links to the cache service. On connect it merges audio_cache.dat, selects this activity's
     * own cache file, then runs CacheSyncTask against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;

            // Runs before selectFile, so the merge is requested before the per-activity file
            // becomes active.
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio473379_cache.dat");
            // Runs off the UI thread and reads the activity's fields directly, so it needs the
            // back-reference set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio473379.this;
            cacheSyncTask.execute();
        }

        // Drops the observer along with the binding flag.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Builds share text "title (album, artist, year)", including only the parts present, and
     * appends the URI for remote items. An item without a title yields its URI alone. The result
     * is always wrapped in the listening_to string. Example: title "Bell", album "Chimes", year
     * "1999", no artist gives "Bell (Chimes, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String artistAlbum = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // otherwise the bare title is used.
                if (haveAlbum || haveArtist || haveYear) {
                    artistAlbum += title + " (";
                    if (haveAlbum) {
                        artistAlbum += album;
                        if (haveArtist) {
                            artistAlbum += ", " + artist;
                        }
                        if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (haveArtist) {
                        artistAlbum += artist;
                        if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (haveYear) {
                        artistAlbum += year;
                    }
                    artistAlbum += ")";
                } else {
                    artistAlbum += title;
                }

                // Remote items get their URI after a space, so shared text points to the stream.
                if (audioItem.isRemote()) {
                    if (artistAlbum.length() > 0) {
                        artistAlbum += " ";
                    }
                    artistAlbum += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    artistAlbum += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, artistAlbum);
    }

    /**
     * Stores the request, then checks the external-storage permission. When granted it sets the
     * sound at once and clears the pending values. When not, it asks either through a rationale
     * dialog or directly, using the ringtone kind (1, 2 or 3) as the request code, which
     * onRequestPermissionsResult switches on.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionTest = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionTest != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first; its OK requests the
            // permission with the stored kind, while its Cancel and dismissal clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // BUTTON1 and BUTTON2 are the older names of the positive and
                                    // negative button constants.
                                    case DialogInterface.BUTTON1:
                                        ActivityCompat.requestPermissions(Audio473379.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON2:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // The request code carries the ringtone kind because the pending fields are the only
            // other record of the request.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            return;

        }
        // Permission has already been granted

        switch (requestType) {
            // Kinds map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // value does nothing.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1–3 are the ringtone kinds from setRingtoneWithPermission. A grant sets the
     * sound for the remembered track; a refusal does nothing. Other codes go to the superclass.
     * The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 writing system settings needs a separate user grant checked with
     * Settings.System.canWrite; older versions need none, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as present,
     * so only a reported PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Remembers the request and offers to open the system screen where the user grants this
     * package permission to modify system settings. The answer returns through onActivityResult
     * with request code 50; Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON1:
                            {
                                Intent grantPermissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the grant screen for this app rather than
                                // the general list.
                                grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                                startActivityForResult(grantPermissionIntent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON2:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Uses one listener for both OK and Cancel, so callers tell them apart by the which argument;
     * back-press dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Hands the track to SetRingtoneService after its checks: external storage must be mounted,
     * the playlist and index must resolve, the item must not be a live stream, and a ringtone
     * needs telephony. Each failure shows a toast. The outcome comes back as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio473379.this, getString(R.string.unable_to_set_live_stream, "" + getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio473379.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The folder lets the service find the track's file, since the item URI is
                    // relative to it.
                    intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(Audio473379.this, getString(R.string.unable_to_set_no_external_storage, "" + getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name; any other type throws, so callers pass
     * only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. It restores the saved
     * scroll row and runs any pending auto-play once the service is bound. Auto-play starts only
     * when the service is stopped, or paused on a different playlist, so ongoing playback of this
     * list is not interrupted.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as both click listener and track-menu listener, matching
            // onItemClick and onCreateTrackMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473379));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the row stored by saveListPosition; 0, the top, when nothing was stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            String key = "listIndex";
            int value = preferences.getInt(key, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when skipped, so it is not retried on later
                // updates.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean alreadyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
     * service playlist's index is reused only if it still points to the item the service is
     * playing; otherwise the playing item is searched in the new list by item, then by URI.
     * Example: the service plays URI x at old index 4, and the new list has x at index 6, so index
     * 6 becomes current.
     */
    private void mergeNewPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index carry-over runs only when the service holds a playlist other than the
                // activity's current one and it is the same playlist as the new one; a different
                // playlist makes the method return without touching the service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one the new list does not hold, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the player state across the swap, so the rows show how the current
                // track plays.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so it always receives the new one in
            // that case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Starts the manager's EXPAND action. An empty playlist with name, modes and owner goes to the
     * manager through a static setter. The intent carries the resource array ids, file name and
     * save-after-expand flag. The result arrives as PLAYLIST_EXPANDED or ERROR, either of which
     * stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio473379_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio473379/playlist_802314_729177_473379";
        expander.addMode = Playlist.AddMode.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio473379_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473379_track_files);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473379_track_titles);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473379_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473379_track_types);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473379_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or queues it if the menu is not built yet.
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if shown and drops any queued request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Marks the track current, then asks the service to play it. The playlist is handed over first
     * so the TRACK_INDEX extra refers to the right list. Without an adapter item or a bound
     * service, only the current index moves.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, which can hold a different playlist instance than
        // this.playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces showStatus to look up the title view again after the track changes.
            titleView = null;

            // The play intent doubles as the bind intent when no binding exists yet.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences;
     * -1 (no row fully visible) is stored as 0. commit writes synchronously, so the value exists
     * before any later read.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                String key = "listIndex";
                int value = firstVisibleIndex;
                edit.putInt(key, value);
                edit.commit();
            }
        }
    }

    /**
     * Starts the manager's SAVE action for this playlist's JSON file. The playlist travels through
     * the static slot set just before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.action.SAVE", null, this, Audio473379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473379_playlist.json");
        Audio473379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the manager's LOAD action for the JSON file with the given age limit. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an expansion in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.action.LOAD", null, this, Audio473379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473379_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service when bound. Previous and
     * next drive the service only while it plays this playlist; otherwise they move this
     * playlist's index and redraw. The indicators switch shuffle and repeat.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 1);
                startService(intent);

                String eventName = Audio473379.getEventName();
                String screenPath = getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With another playlist in the service, stepping only moves the highlighted row here
            // and leaves the service's playback alone.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Picks the opposite shuffle mode and its message string.
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String screenPath = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String screenPath = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing the matching message.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            Playlist.RepeatMode newRepeatMode = null;
            String message = null;

            switch (currentRepeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    break;
            }

            if (newRepeatMode != null) {
                setRepeatMode(newRepeatMode, message);
            }
        }
    }

    /**
     * Reads the repeat mode stored under "REPEAT_MODE" in the shared soundboard preferences,
     * defaulting to OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The playlist, service and OFF fallbacks apply only if the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        // The same file and key are written by setRepeatMode, so the mode survives restarts.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String key = "REPEAT_MODE";
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = preferences.getString(key, defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            repeatMode = null;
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

    /**
     * Yields SEQUENTIAL, the value assigned on the first line; this mode seeds the playlists built
     * in onCreate and expandPlaylist and the ones adopted from the manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it under the key
     * getRepeatMode reads. A non-empty message is shown through the shared toast, replacing any
     * text still on screen.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                String key = "REPEAT_MODE";
                String value = newRepeatMode.name();
                edit.putString(key, value);
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView. Dialog 3 is the
     * indeterminate progress shown while info is fetched. Both are managed dialogs, so they are
     * recreated after rotation and refilled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog is not refilled after
                // the next recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog dialog = builder.create();
                return dialog;
            }
            case 3: {
                // progress dialog for getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one whose preparation starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the fields from the stored
     * track strings. For dialog 3 it starts the fetch for pendingItem, whose callbacks close
     * dialog 3 and open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped when the info is stale or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleValue = getString(R.string.track_has_no_title);
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleValue = trackTitle;
                    }
                    titleText.setText(titleValue);
                }

                // Each optional field has a heading, a divider line and a text; all three are
                // shown together or removed with GONE, so no empty section or orphan divider
                // remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout
                        // gives the scroll view its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Copied to a final local so the callbacks use the item that started the fetch,
                // even if pendingItem changes later.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the stream metadata; other items read tag info from an
                    // asset file or the item URI.
                    if (item.type.isLiveStream()) {
                        boolean isDifferentFromLastBad = isDifferentFromLastBad(item.uri);
                        if (!isDifferentFromLastBad) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            pendingItem = item;

                            // The success callback goes through showTrackInfo, which posts the
                            // dialog switch to the handler.
                            MetadataFetchTask2 metadataTask = new MetadataFetchTask2(new MetadataFetchTask2.MetadataCallback() {

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onMetadataError(String html, int responseCode) {
                                    if (responseCode == -3 || responseCode == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            // Stored so cancel and onDestroy can stop it.
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                    } else {
                        pendingItem = item;

                        // Shared by the asset and URI tasks: it closes the progress dialog and
                        // copies title and description from the item. Artist, album and year come
                        // from the result, or are empty strings when the result is null. It then
                        // shows dialog 2.
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);

                                pendingItem = null;
                                trackTitle = item.title;

                                if (trackInfo != null) {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                } else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }

                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingTask = null;
                                showDialog(2);
                            }
                        };
                        // Asset tracks are opened through the asset manager, with the playlist
                        // folder prefixed to the relative URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened, and
                                // the catch block handles that.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            pendingTask = null;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks get their tags from the item URI.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in a posted step and a
                    // toast explains the failure.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio473379.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }

    }

    /**
     * Records the text for instance saving and writes it into the track title view, looking the
     * view up once per cache reset.
     */
    private void showStatus(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Updates the screen from the audio service's local broadcasts. Broadcasts arrive only while
     * it is registered, from onStart to onStop, and are ignored when the service plays another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            // A state change redraws every row so play and pause indicators follow the service.
            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only after a seek bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action)) {
                // Errors appear through showStatus, which also saves the text for recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    showStatus(errorMessage);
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
     * Applies playlist manager results. Loaded and expanded playlists replace the current one and
     * keep the stored repeat and shuffle modes. They are merged into the service and rebound to
     * the list. A "not loaded" answer starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced, because it compares the service's
                // playlist with the old one.
                boolean shouldSync = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldSync = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio473379_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge first so the service keeps its current track; updateAdapter then
                    // redraws and may trigger auto-play.
                    mergeNewPlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is written back at once; the expanded branch skips this
                    // because the expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean shouldSync = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldSync = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio473379_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeNewPlaylist(playlist);
                    updateAdapter();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stopped even when the manager returned no playlist, so the spinner does not run
                // forever.
                stopRefreshProgress();
            } else if ("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name is parsed with valueOf, which throws for a name not in
                // PlaylistStatus; only ERROR_EXPANDING changes anything, by stopping the spinner.
                String stringStatus = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for ringtone-set and error broadcasts from SetRingtoneService; both actions are
     * received and take no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk, the network state and the player off
     * the UI thread. It then redraws the list on the UI thread if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheConnection before execute; the background work reads the activity's playlist
         * and services through it.
         */
        Audio473379 activity;

        /**
         * Walks every track until cancelled. Downloaded entries whose file is missing, or for
         * which the offline cache is unusable, are unlocked. Entries marked DOWNLOADED but not
         * flagged downloaded are locked when the file exists, or reset to NONE. Queued entries are
         * downloaded when the network allows, and play states are reset for tracks not playing.
         * Returns whether any entry changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to compare.
            if (playlist == null || activity.cacheService == null) {
                return updated;
            }

            // Read once per run, so every track is judged by the same network state.
            boolean useOfflineCache = NetworkState.canUseCache();
            boolean queueFutureTracks = NetworkState.canDownload();

            // With a bound audio service, play states are reconciled too; without one, only the
            // file checks in the second loop run.
            if (activity.audioService != null) {

                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    boolean currentTrack = audioItem.isSameAs(currentItem);
                    if (activity.cacheService.hasEntry(fromUri)) {

                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                        if (cacheItem.downloaded) {
                            // The file counts as cached only if offline use is allowed, a file
                            // name is stored and the file exists at the service's path.
                            boolean cached = useOfflineCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!cached) {
                                activity.cacheService.setLocked(fromUri, false);
                                updated = true;
                            }
                        } else {
                            // Example: state DOWNLOADED, downloaded false, offline use allowed and
                            // the file present, so the entry is locked; with the file gone it
                            // drops to NONE. Either way the list needs a redraw.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = useOfflineCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cached) {
                                    activity.cacheService.setLocked(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued tracks start downloading only when the network allows it, and
                        // only if the item is cacheable and not a live stream.
                        if (queueFutureTracks && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                activity.cacheService.download(audioItem.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything but the service's current
                            // track of this playlist is reset to STOPPED.
                            if (!playingThisPlaylist || !currentTrack) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // The current track's entry reflects the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged otherwise.
                    if (playingThisPlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Same file checks as above, without play-state changes.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    if (!activity.cacheService.hasEntry(fromUri)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                    if (cacheItem.downloaded) {
                        boolean cached = useOfflineCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                        if (!cached) {
                            activity.cacheService.setLocked(fromUri, false);
                            updated = true;
                        }
                    } else {
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cached = useOfflineCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (cached) {
                                activity.cacheService.setLocked(fromUri, true);
                            } else {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task skips the redraw because onStop may have already
         * released the views.
         */
        @Override
        protected void onPostExecute(Boolean updated) {

            if (isCancelled()) {
                return;
            }

            if (updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch to the UI thread. The title
     * gains the stream's current song after a blank line. The Shoutcast text lists online or
     * offline status, current and unique listeners, peak listeners, max listeners and bitrate, one
     * per line. A null or empty info leaves only the item title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // Uses the platform line separator for the line breaks inside the dialog
                        // text.
                        String eol = System.getProperty("line.separator");
                        trackTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackTitle += eol + eol + info.getSongTitle();
                        }
                        trackShoutcast = "";
                        // A non-zero status counts as online.
                        trackShoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackShoutcast += eol + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        trackShoutcast += eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        trackShoutcast += eol + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        trackShoutcast += eol + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; receivers and the step buttons use it to decide whether the service or the local
     * list is acted on.
     */
    private boolean isPlayingOurPlaylist() {
        boolean isPlayingOurPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingOurPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return isPlayingOurPlaylist;
    }

    /**
     * Evaluates to "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

}
