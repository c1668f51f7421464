/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback by sending
 * start-service intents to a bound AudioService. The audio and cache services are bound, and the
 * LocalBroadcastManager receivers for playback, ringtone and playlist-manager events are
 * registered, in onStart; all of them are released again in onStop. When the track arrays need
 * expanding, Audio473381_PlaylistManager loads or expands the playlist in a service and the result
 * arrives through PlaylistManagerReceiver. Otherwise onCreate builds the playlist directly.
 * Context-menu actions set a track as ringtone, notification or alarm after permission steps,
 * share it, show its metadata, or manage its cached download, and CacheRefreshTask brings cache
 * entries in line with playback state on a background thread.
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
 * Soundboard activity that lists and plays the tracks of a playlist.
 */

public class Audio473381 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Dialog ids for the managed-dialog API. onCreateDialog builds each dialog once, and
     * onPrepareDialog either fills the info dialog from the info* fields or starts the metadata
     * lookup behind the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to AppConfig.getAppName for the fallback share text.
     */
    int appId = -1;

    /**
     * True while the track-info dialog should be on screen. It is set just before
     * showDialog(DIALOG_TRACK_INFO), cleared by the dialog's OK button or by cancel, and saved
     * under "ShowingTrackInfo" so onCreate can tell that a recreated activity had the dialog open.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
     * onPrepareDialog reapplies it with a posted scrollTo, and each fresh lookup resets it to 0 so
     * a new dialog starts at the top.
     */
    int scrollY;
    /**
     * Dialog contents. For each of artist, album, year, shoutcast and description, a null or empty
     * value hides that section's heading, divider and text in onPrepareDialog; an empty title
     * shows the track_has_no_title string instead.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The metadata lookup in flight, holding a MetadataFetchTask2, AssetInfoTask or
     * MetadataFetchTask. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled when a result is delivered.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose lookup reported status -3 or -1. isNewBadUrl compares
     * against it, so a second info request for the same stream skips the network fetch and shows
     * empty stream info. It is saved under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * Track whose info is being looked up. It is written to the saved state as a Parcelable, which
     * makes onCreate treat track info as active, and onPrepareDialog reads it to decide what to
     * fetch. A null value there produces the unable_to_get_track_info toast.
     */
    AudioItem pendingItem;

    private static boolean firstRun = true;

    /**
     * Tracks shown by the adapter. It can be swapped for the service's own instance when both
     * describe the same playlist, or for the list the playlist manager delivers, so other code
     * should read the field each time rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * Pending auto-play requests. autoPlayTrack comes from the "AutoPlayTrack" extra and is -1
     * when none is set. Whichever of onServiceConnected or refreshAdapter first sees both a
     * playlist and a service consumes them, and each is reset so it plays at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Value sent in the PLAYER_TYPE extra of play and bind intents; the code also writes the
     * literal 1 into audioService.playerType.
     */
    private static final int PLAYER_TYPE_STREAM = 1;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it about the
     * "material" theme.
     */
    private static MivorioActivity.ActivityState themeChecker = new MivorioActivity.ActivityState();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    private int customBackgroundColor = -536870913;
    private int customTextColor = -536870913;
    /**
     * Created on the thread that constructs the activity, so the Runnables posted to it by the
     * metadata callbacks run their dialog and toast work on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Runs when the audio service binds. If the service already holds a non-empty playlist that
     * isSamePlaylist matches, the activity adopts the service's instance so its index and state
     * match what is playing. If the service holds nothing or an empty list, it is handed this
     * activity's playlist. A different non-empty playlist in the service is left untouched. With
     * no playlist yet, nothing happens here and auto-play waits for refreshAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceRef.get(), which can yield null;
            // the null check below covers that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        // The adapter is pointed at the same instance, so rows show the service's
                        // current track and state.
                        Audio473381.this.playlist = playing;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(playing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over autoPlayFirst. For example, a launch with
                // AutoPlayTrack = 3 calls playTrack(3), then resets the index to -1 and clears
                // autoPlayFirst so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays, so code that checks it
            // for null can still send intents to the old instance.
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binds. It requests a merge-and-delete of "audio_cache.dat" and
     * only then selects this activity's own cache file, so the refresh task started next reads
     * entries from the selected file. The task is stored in refreshTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio473381_cache.dat");
            refreshTask = new CacheRefreshTask();
            refreshTask.activity = Audio473381.this;
            refreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not nulled, so later null checks on it still pass after a
            // disconnect.
            cacheBound = false;
            cacheObserver = null;
        }
    };
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingConfig;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader cacheObserver;
    private int toolbarSwatch;
    private boolean blinkVisible = false;
    /**
     * Each run flips the time view between visible and invisible. blinkVisible starts false, so
     * the first run hides the view and the second shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed-time text from the service. A position of -1 means the
     * service has none: the bar receives -1 and the text reads "0:00". The Runnable re-posts
     * itself every 1000 ms only while the service reports isPlaying, so after a pause or stop the
     * loop ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Fields are copied into locals so a lifecycle callback clearing them mid-run cannot
            // cause a null dereference between the check and the use.
            final AudioService service = audioService;
            if (service != null) {
                final SeekBar bar = seekBar;
                if (bar != null) {
                    int seekPosition = service.getPosition();

                    final String formatted;
                    if (seekPosition != -1) {
                        bar.setProgress(seekPosition);
                        formatted = TimeFormatter.format(seekPosition);

                        // The view is looked up lazily and then cached in the field; onStop clears
                        // titleView and seekBar but leaves this reference in place.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(formatted);
                        }
                    } else {
                        bar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (service.isPlaying()) {
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Refresh menu item captured in onCreateOptionsMenu; it stays null when the menu lacks the
     * refresh action, and expandRefresh then defers the progress display.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh progress display was requested before the menu existed.
     * onCreateOptionsMenu applies it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Display rotation when the activity was created; onPause stops playback only when the
     * rotation still matches, so a pause caused by rotating does not stop the track.
     */
    private int initialRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to showTitle. It is saved under "StatusText" and shown again by onCreate
     * after recreation.
     */
    private String statusText;
    private CacheRefreshTask refreshTask;
    /**
     * Whether the track arrays need the playlist manager. It decides whether onRestart reloads,
     * whether onStop saves the playlist, and whether the refresh action is offered.
     */
    private boolean playlistExpandable;

    /**
     * Makes index the current track of the local playlist, then fetches that row's item from the
     * adapter. Only when both an item and a service exist does it hand the playlist to the service
     * and start playback with the TRACK_INDEX extra. Without a service, just the local index
     * changes. The service is bound here when no binding exists yet.
     */
    private void playTrack(final int index) {
        final Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(index);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            final PlaylistAdapter trackAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) trackAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                // Action and target class come from the service instance, so the intent reaches
                // whatever AudioService subclass is bound.
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached view makes the next showTitle look it up again.
                titleView = null;

                // bindRequested records that bindService was called, so onStart does not bind a
                // second time and onStop knows to unbind even before the connection arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True only when a service exists and its playlist is the same as the one shown. Previous/next
     * use it to choose between service intents and local index moves, and AudioServiceReceiver
     * uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and plays the current
     * index, or 0 when no playlist exists. Pause and stop forward the service's own actions.
     * Previous and next go to the service while it plays this playlist; otherwise they only move
     * the local index and redraw the list, and with no playlist they show error_no_playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    final Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(rewindIntent);
                } else if (playlist != null) {
                    // The service is not told here; the moved index is used the next time play is
                    // pressed, since the play button sends getCurrentIndex.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    final Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode curMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                final String toastMessage;
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is
                // pushed to the service and playlist, persisted, and announced with a toast.
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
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
     * Lower-cases the literal, giving "soundboard_event".
     */
    private static String getEventName() {
        return ("Soundboard").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * the app may now write settings and a ringtone request is pending, the flow continues with
     * the storage-permission step; otherwise the pending request is dropped. Other codes go
     * straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItemIndex != -1) {
                    setMediaWithPermission(pendingRequest, pendingItemIndex);
                }
            } else {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the list, restores the info-dialog and refresh state, then obtains the playlist. An
     * expandable playlist is loaded or expanded through the playlist manager and arrives later by
     * broadcast, while a plain one is built synchronously here. Ads and the initial rotation are
     * set up last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio473381_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout of the list itself when only the contents
        // of rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoActive;

        // These keys mirror the ones written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup also counts as active track info, which makes the load below pass a
            // max age of 0 instead of a day.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh start, so a recreated activity does not start the
            // requested track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already busy, an expandable playlist is loaded from
        // "Audio473381_playlist.json" with a max age of 86400000 ms (24 hours), or 0 when track
        // info is involved. A non-expandable one is built here from the track arrays with MANUAL
        // add mode and the persisted shuffle and repeat modes. When the manager is busy, only the
        // flags are set on a fresh start, and progress is shown if it is expanding.
        if (!Audio473381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio473381_track_types, R.array.Audio473381_track_files));
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Audio473381/playlist_802314_729177_473381";
                final Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this, R.array.Audio473381_track_files, R.array.Audio473381_track_titles, R.array.Audio473381_track_descriptions, R.array.Audio473381_track_types);
                trackBuilder.addMode = Playlist.AddMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The owner class name is recorded on the playlist; the playlist object carries
                // it.
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                // Attaches or updates the adapter and may trigger pending auto-play.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473381_track_types, R.array.Audio473381_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio473381_PlaylistManager.isExpanding(this)) {
                expandRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog. The info dialog's inflated view is kept in infoView, because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position. The progress
     * dialog cancels the running lookup when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, cancel only dismisses the dialog; pendingItem
                        // is kept and the dialog is not removed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ActivityState with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share appears as an always-visible action only when showShareAction is set, and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set; its reference is
     * stored, and a deferred progress request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Stops playback unless the activity is being torn down for a configuration change. Any
     * running lookup is cancelled, and the pending item and service reference are dropped before
     * super.
     */
    @Override
    protected void onDestroy() {
        // onRetainCustomNonConfigurationInstance sets retainingConfig before onDestroy during a
        // configuration change, so a rotation keeps the music going.
        if (audioService != null && !retainingConfig) {
            final boolean playing = audioService.isPlaying();
            if (playing) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat entries call setRepeatMode without a toast, and only when a playlist exists. Refresh
     * saves the scroll position and re-expands the playlist. Share sends a plain-text ACTION_SEND.
     * Anything not handled here, including the shuffle entries, goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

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

            case R.id.refresh:
                saveListIndex();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // With a service holding a track, the text is the listening_to string around the
            // now-playing text, followed by a space and the URI when the item is remote. For
            // example, a now-playing text "Intro" on a remote item yields the formatted "Intro"
            // message plus " " plus its URI. Without a service track, the playlist's current item
            // is described instead. Empty text falls back to the app name.
            case R.id.share:
                String shareText = "";
                final AudioService service2 = audioService;
                if (service2 != null && service2.hasTrack()) {
                    String title = service2.getNowPlayingText();
                    // The no_track placeholder text is not worth sharing, so it is treated as no
                    // title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem item1 = service2.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                }

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stops playback only if the display rotation still equals the one seen in onCreate. For
     * example, rotating from 0 to 1 recreates the activity, and the pause seen during that change
     * reads 1 against the stored 0, so playback continues. The list position is saved, and
     * retainingConfig is reset; a configuration change sets it again afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        final AudioService service = audioService;
        if (service != null) {
            final boolean playing = service.isPlaying();
            if (playing) {
                final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                final Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    final int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        saveListIndex();

        retainingConfig = false;
    }

    /**
     * For the info dialog, shows or hides each section according to its field and restores the
     * description scroll. For the progress dialog, starts the lookup that fits pendingItem: stream
     * info for live streams, asset metadata for bundled files, and URI metadata for everything
     * else.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (infoView != null) {
                    final TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleTextView.setText(infoTitle);
                        } else {
                            titleTextView.setText(R.string.track_has_no_title);
                        }
                    }

                    final View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    final View artistLineView = infoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = infoView.findViewById(R.id.album_heading);
                    final View albumLineView = infoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = infoView.findViewById(R.id.year_heading);
                    final View yearLineView = infoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = infoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after the new text is laid out,
                                // so scrollTo has content height to work with.
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.scrollTo(0, scrollY);
                                                    }
                                                }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream whose URL equals lastFailedUrl skips the network fetch and shows empty
                // stream info at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        final MetadataFetchTask2.MetadataCallback callback = new MetadataFetchTask2.MetadataCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onMetadataError(String url, int statusCode) {
                                // Only statuses -3 and -1 mark the URL; other error codes leave
                                // lastFailedUrl unchanged, so the next request tries that stream
                                // again.
                                if (statusCode == -3 || statusCode == -1) {
                                    lastFailedUrl = url;
                                }
                            }
                        };
                        final MetadataFetchTask2 metadataTask = new MetadataFetchTask2(callback);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // Fills the info fields from the result, using empty strings for artist, album
                    // and year when info is null, then swaps the progress dialog for the info
                    // dialog.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingItem = null;

                            infoTitle = item.title;
                            if (info != null) {
                                infoArtist = info.artist;
                                infoAlbum = info.album;
                                infoYear = info.year;
                            } else {
                                infoArtist = "";
                                infoAlbum = "";
                                infoYear = "";
                            }

                            infoShoutcast = "";
                            infoDescription = item.description;
                            scrollY = 0;

                            showingTrackInfo = true;
                            metadataTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        final AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        this.metadataTask = metadataTask;

                        try {
                            String path = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // With folder "sounds" and uri "a.mp3" the asset path is
                            // "sounds/a.mp3". A null or empty folder leaves the uri as the path.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fileDescr = getAssets().openFd(path);
                            metadataTask.execute(fileDescr);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                        Audio473381.this.metadataTask = null;
                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to look up; removing the dialog and showing the
                // toast are posted so they run after the current prepare pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio473381.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the persisted mode before the menu is
     * displayed, so the radio selection follows changes made with the repeat indicator button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission results come back under the same codes as the ringtone request types. A
     * grant continues with setAsMedia for the pending index, while a denial or empty result does
     * nothing. The pending request and index are cleared afterwards on every path, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, ads are reset and the manager's saved status picks the next
     * step: EXPANDED starts a fresh expansion, SAVED reloads the file with a one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio473381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs only for a configuration change, which is how onDestroy and
        // onUserLeaveHint know not to stop playback.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info-dialog, refresh and status state under the keys onCreate reads. The scroll
     * offset is written only while the info dialog is showing and its view exists; otherwise
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        final AudioItem gettingItem = pendingItem;
        if (gettingItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                final View v = infoView.findViewById(R.id.scrollview);
                if (v != null) {
                    scrollY = v.getScrollY();
                    bundle.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Reloads the player type, binds the audio service unless a binding already exists or was
     * requested, binds the cache service each time, and registers the three local receivers. Each
     * receiver is registered only when its field is null, and onStop nulls it after unregistering,
     * so registrations do not pile up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        downloadMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The first binding targets SoundboardService explicitly with the START action and the
            // stream player type.
            final Intent intent = new Intent("com.mivorio.dev729177.app802314.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound keeps the result of bindService, so onStop unbinds only when the binding
        // actually succeeded.
        cacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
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
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache refresh and releases every binding and receiver taken in onStart. Cached views are
     * dropped and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio473381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // bindRequested counts as well, since bindService was already called even if the
        // connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        titleView = null;
        seekBar = null;
        collapseRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // Keeps the dark swatch color unless it is -1.
        if (darkColor != -1) {
            toolbarSwatch = darkColor;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback, unless a configuration change
     * is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingConfig) {
            final boolean playing = audioService.isPlaying();
            if (playing) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text from an item. Title "Song" with artist "A", no album and year "1999" gives
     * "Song (A, 1999)"; a remote item then gets a space and its URI appended. Without a title, the
     * URI alone is used. The result is wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean authorValid = author != null && author.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                if (authorValid || albumValid || yearValid) {
                    itemText += " (";
                    if (authorValid) {
                        itemText += author;
                        if (albumValid) {
                            itemText += ", " + album;
                        }
                        if (yearValid) {
                            itemText += ", " + year;
                        }
                    } else if (albumValid) {
                        itemText += album;
                        if (yearValid) {
                            itemText += ", " + year;
                        }
                    } else if (yearValid) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                text = itemText;
                if (item.isRemote()) {
                    String url;
                    if (text.length() > 0) {
                        url = text + " ";
                    } else {
                        url = text;
                    }
                    url += item.uri;
                    text = url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Each entry's item id is the track index and its group id names the action read by
     * onContextItemSelected. Ringtone requires a phone radio, notification, alarm and share follow
     * their flags, track info is always added, and CacheMenu adds its own entries for the item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int requestIndex) {
        if (playlist == null || !playlist.isValidIndex(requestIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(requestIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, requestIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, requestIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, requestIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, requestIndex, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, requestIndex, 0, R.string.audio_context_menu_track_info);
        CacheMenu.addEntries(menu, requestIndex, item, R.string.audio_context_menu_cancel_download);
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. Cases that return
     * directly skip the trailing analytics calls, while cases that break out (download-and-play
     * after the download starts, and the two play groups) reach them. An id of -1 or an unknown
     * group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm share one flow. With write-settings access, the
                // storage-permission step comes next; without it, the user is asked to open the
                // system write-settings screen, and onActivityResult resumes the flow.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setMediaWithPermission(PERMISSION_REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, index);
                        }
                    }
                    return true;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case 6:
                    // The progress dialog's onPrepareDialog reads pendingItem and starts the
                    // lookup, so pendingItem has to be set before showDialog.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                // Download-then-play: builds a PLAY intent for SoundboardService carrying the
                // index, player type, playlist id, manager prefix, title, and a PendingIntent that
                // reloads the playlist JSON. All of it is wrapped in a callback PendingIntent and
                // passed to the cache service, or sent in a DOWNLOAD intent when the service is
                // not bound. Live or non-cacheable items are ignored.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with flags 0 and the same code, an equal intent would
                            // return the earlier PendingIntent along with its old extras.
                            int downloadedRequestCode = IdGenerator.next();
                            final Playlist list = playlist;
                            final String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, this, SoundboardService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                            if (list != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", list.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX", Audio473381_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio473381_PlaylistManager.createLoadIntent(this, "Audio473381_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent callbackIntent = PendingIntent.getService(this, downloadedRequestCode, autoPlayIntent, 0);
                            if (callbackIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, callbackIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(cacheIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                // Download only. It goes through the bound cache service, or through a DOWNLOAD
                // intent with AUTOPLAY false when none is bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                // Cancelling a download happens only through a bound cache service; without one
                // the entry is ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    playTrack(index);
                    break;

                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;

                // Restart from the beginning. For the current track the service seeks to 0 and the
                // stored progress is reset. For any other track only the stored progress is reset,
                // which needs the cache service. The list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean completed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            completed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            completed = true;
                        }
                        if (completed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Removes the cached file through the bound service, or sends a DELETE intent when
                // none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);

    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the handler, since
     * the metadata callback that calls this may not be on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 applyStreamInfo(item, streamInfo);
                                 scrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 isNewBadUrl(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Fills the info fields for a live stream. Only an object other than the exact
     * ShoutcastInfo.empty() instance counts as data. With a song title, the dialog title becomes
     * the track title, a blank line, then the song. The stream block lists online/offline (status
     * != 0 means online), listeners, peak, max and bitrate, one per line. Artist, album and year
     * are blanked.
     */
    private void applyStreamInfo(AudioItem item, ShoutcastInfo streamInfo) {
        String shoutcastInfo;

        if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                infoTitle = item.title + newline + newline + streamInfo.getSongTitle();
            } else {
                infoTitle = item.title;
            }

            shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
            shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
            shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            infoTitle = item.title;
            shoutcastInfo = "";
        }

        infoShoutcast = shoutcastInfo;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Records the text for saved state, then shows it in the title view, looking the view up again
     * when the cached reference was cleared.
     */
    private void showTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * False when there is no cache service or no file name; otherwise checks that a file exists at
     * the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Receives playback broadcasts and drops them unless this playlist is the one the service
     * plays. A state change redraws the rows, a position change moves the seek bar and time text,
     * and an error message is shown in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action)) {
                final SeekBar bar = seekBar;
                if (bar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    bar.setProgress(seekPosition);

                    final String formatted = TimeFormatter.format(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(formatted);
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
                if (error != null) {
                    showTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Records the pending request, then makes sure storage permission is held. When it is missing,
     * a rationale dialog or a direct permission request follows, and the request type doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back to
     * ringtone, notification or alarm. With permission already granted, setAsMedia runs at once
     * and the pending fields are cleared.
     */
    private void setMediaWithPermission(int requestType, int index) {
        pendingRequest = requestType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pendingRequest field, which holds the request type
                                // stored at the start of this method.
                                ActivityCompat.requestPermissions(Audio473381.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsMedia(index, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the manifest permission
     * is enough, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parameters shadow the fields, hence the explicit field writes. OK opens the system
     * write-settings screen for this app with request code 50, which onActivityResult handles.
     * Cancel, or dismissing the dialog, clears the pending request.
     */
    private void requestWriteSettings(int pendingRequest, int pendingItemIndex) {
        this.pendingRequest = pendingRequest;
        this.pendingItemIndex = pendingItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio473381.this.pendingRequest = -1;
                        Audio473381.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio473381.this.pendingRequest = -1;
                Audio473381.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * outside the buttons goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. For example, when lastFailedUrl
     * holds a stream's URL, asking again for that same URL returns false and the fetch is skipped.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The ringtone request waiting on a permission step, and its track index; -1 in both means
     * nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Treats the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager also counts as having a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        final TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            final int phoneType = mTelephonyMgr.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Applies the mode to the service and playlist when they exist, and persists it under
     * "REPEAT_MODE" so getRepeatMode and the menu see it. A single Toast is reused, so fast
     * repeated taps replace the shown text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        final AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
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
     * Needs mounted external storage, a valid index, and a non-live item. A ringtone additionally
     * needs a phone, while notification and alarm sounds do not. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type; every failure shows a
     * toast naming the media type.
     */
    private void setAsMedia(int index, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        final boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (externalStorageMounted) {
            final Playlist list = playlist;
            if (list != null) {
                final AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhone();
                        if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", list.folder);
                            intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; this file's callers only pass those three.
     */
    private String getMediaTypeName(int ringtoneType) {
        int stringResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Used both as request types stored in pendingRequest and as permission request codes matched
     * in onRequestPermissionsResult.
     */
    static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private Toast toast;

    /**
     * Asks the playlist manager service to load the saved JSON file; maxAge travels in
     * milliseconds as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.action.LOAD", null, this, Audio473381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473381_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reads the persisted mode name, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The fallbacks to
     * the playlist and then the service apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev729177.app802314.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                final AudioService service = audioService;
                if (service != null) {
                    repeatMode = service.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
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
                final AudioService service = audioService;
                if (service != null) {
                    shuffleMode = service.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" (0 when none is fully visible) in this
     * activity's private preferences; refreshAdapter scrolls back to it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void updateServicePlaylist(Playlist list) {
        // Nothing happens without a service and a list. When the service's list does not match the
        // activity's playlist field and is not the same playlist as list, the method returns
        // without handing anything over. When it is the same, the service's current track is
        // located in list by item and then by URI, and becomes list's index if valid. A service
        // with no playlist just receives list.
        if (audioService != null && list != null) {
            final Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                Playlist.checkState();
                if (!listInService.matches(playlist)) {
                    if (!listInService.isSamePlaylist(list)) {
                        return;
                    }
                    int trackIndex = listInService.getCurrentIndex();
                    // Example: service index 4, but the service's current item is no longer row 4.
                    // The item is then searched in list, first as an object and then by its URI,
                    // and the result replaces 4; -1 means not found and leaves list's index alone.
                    if (trackIndex == -1 || !AudioItem.areSame(listInService.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = list.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The player state always comes from the service, even when the index recovery
                // above was skipped.
                list.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or after the index recovery or a match;
            // the early return above is the only way to skip it.
            audioService.setPlaylist(list);
            audioService.playerType = 1;
        }
    }

    /**
     * Reacts to playlist-manager broadcasts. A loaded or expanded list replaces the shown one,
     * with the persisted repeat and shuffle modes applied, and is synced to the service and
     * adapter; a loaded list is also saved back. NOT_LOADED falls back to expanding. Expansion
     * finishing or failing hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the
                // previous list; a service with no playlist also counts as a match.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio473381_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylistState();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedList = Audio473381_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                collapseRefresh();
            } else if ("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusName = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefresh();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hides the refresh progress if the menu item exists and drops any deferred request.
     */
    private void collapseRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows refresh progress when the menu item exists. Otherwise the request is remembered in
     * progressWhenReady and applied by onCreateOptionsMenu once the menu is built.
     */
    private void expandRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hands the manager an empty named playlist with MANUAL add mode and the current modes, then
     * sends EXPAND with the resource ids of the track arrays and the JSON file name, asking for a
     * save afterwards. The finished list arrives as PLAYLIST_EXPANDED, and progress is shown in
     * the meantime.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio473381_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio473381/playlist_802314_729177_473381";
        playlistBuilder.addMode = Playlist.AddMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // The seed playlist is set before the EXPAND intent is sent.
        Audio473381_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473381_track_files);
        expandIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473381_track_titles);
        expandIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473381_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473381_track_types);
        expandIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473381_playlist.json");
        expandIntent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        expandRefresh();
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE with the JSON file name.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.action.SAVE", null, this, Audio473381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", "Audio473381_playlist.json");
        Audio473381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or repoints it at the current playlist, then scrolls to the
     * saved row. Pending auto-play runs only with both a playlist and a service, and only when the
     * service is stopped, or paused on a different playlist. Otherwise the request is cleared
     * without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473381);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter trackAdapter = (PlaylistAdapter) adapter;
                trackAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playing = audioService.getPlaylist();
                boolean playlistPlaying = playlist.isSamePlaylist(playing);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so a paused track of this playlist is not
                // restarted by a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist playing = audioService.getPlaylist();
                boolean playlistPlaying = playlist.isSamePlaylist(playing);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Background pass that brings cache entries in line with file presence and playback. Each
     * downloaded entry is locked or reset depending on whether its file still exists and the cache
     * is usable, queued entries are re-sent when downloading is allowed, and the current track's
     * entry mirrors the service state. The result says whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio473381 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            final boolean inService;
            AudioItem playing;
            boolean notify = false;
            // With no playlist or no cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // cacheUsable holds NetworkState.canUseCache() and cacheOnNetwork holds
                // NetworkState.canDownload(). Keeping a cached file requires the first;
                // re-enqueueing a queued download requires the second.
                boolean cacheUsable = NetworkState.canUseCache();
                boolean cacheOnNetwork = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // When the service plays another playlist, inService is false, and that alone
                    // decides both checks below that involve currentItem.
                    inService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playing = inService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean currentItem = item.isSameAs(playing);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded entry is unlocked when its file is gone or the
                                // cache cannot be used. An entry in DOWNLOADED state without the
                                // downloaded flag is locked when its file is usable, and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean keepOffline = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepOffline) {
                                        activity.cacheService.setLocked(uri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (canKeep) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }

                                // The state read before any setStatus calls above is the one
                                // tested here.
                                final CacheItem.CacheState status = cacheItem.state;
                                if (cacheOnNetwork && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!inService || !currentItem) {
                                        // Playback of this item is no longer running
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (inService && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    notify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; playback states are
                    // not touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keepOffline = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepOffline) {
                                        activity.cacheService.setLocked(uri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canKeep = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (canKeep) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }

                            }
                        }
                    }
                }
            }
            return new Boolean(notify);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onStop cancels the task, so a cancelled run skips the redraw even if it already
            // finished its loop.
            if (!isCancelled()) {
                Boolean notifyResult = (Boolean) result;
                boolean notify = notifyResult.booleanValue();
                if (notify && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
