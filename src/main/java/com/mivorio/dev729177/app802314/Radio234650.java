/*
 * Drives a playlist screen: rows in a RecyclerView, a play/pause/stop bar, an options menu and
 * per-track context menus, backed by a bound AudioService for playback and an AudioCacheService
 * for downloaded copies. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Radio234650_PlaylistManager
 * service, which hands its result back through its static current playlist and a local broadcast.
 * onCreate picks the path and records any autoplay request, onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters. The playlist field,
 * the audioService reference and the autoplay flags tie these paths together: onServiceConnected
 * or refreshPlaylistView, whichever first finds both a playlist and a bound service, starts the
 * requested track. Permission, metadata and cache work report back through callbacks that update
 * the same fields and the legacy managed dialogs.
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
 * Besides plain button clicks, the activity is the PlaylistAdapter's row-click and row-menu
 * listener, so a tap on a row arrives in onItemClick and a long press builds its menu in
 * onCreateTrackMenu, whose choices come back through onContextItemSelected.
 */
public class Radio234650 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static final String ACTIVITY_NAME = "Radio";
    private static boolean defaultFlag = true;
    /**
     * Starts at -1, which onCreate treats as "not read yet" and replaces with
     * AppConfig.getAccentColor; it is later passed to AppConfig.getAppName when a share message
     * has to fall back to the app name.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is not a fixed object: onServiceConnected swaps in the
     * service's own instance when both describe the same playlist, and the manager receiver swaps
     * in the freshly loaded or expanded one, so code must reread the field rather than keep a
     * copy.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it through beginRefreshing. It also survives recreation under
     * the key "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private PlaylistLoader playlistLoader;
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the
     * pendingPermissionRequest value; requestSetSoundPermission and onRequestPermissionsResult map
     * each one to a RingtoneManager type, and they match the context menu group ids 1 to 3 that
     * start these flows.
     */
    private static final int REQUEST_SET_RINGTONE_PLAYLIST = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PLAYLIST = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PLAYLIST = 3;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel listeners clear
     * it, onSaveInstanceState stores it, and on recreation it makes onCreate load the playlist
     * with a max age of 0 instead of DEFAULT_MAX_AGE.
     */
    boolean showingTrackInfo;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_INFO = 3;
    /**
     * Both hold -1 when no sound-setting flow is under way. Between the request and its answer,
     * which comes back asynchronously through a dialog, onActivityResult or
     * onRequestPermissionsResult, they remember which request code and which playlist position the
     * user chose; each ending path resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can tell a return from the system
     * write-settings screen from anything else.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * One Toast is reused by showToast, so quickly toggling shuffle or repeat replaces the visible
     * text instead of queuing a row of toasts.
     */
    private Toast toast = null;
    /**
     * Mirror of the text last put in the title view via setTrackTitle; it is saved and restored
     * across recreation and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Set from Playlist.isExpandable in onCreate; it decides whether the playlist goes through the
     * manager service (load, expand, save on stop, reload on restart) or is built in place from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity on the main thread, so posting to it moves dialog work from
     * metadata callbacks onto the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reacts to the playback service's local broadcasts (state, position, now-playing text, error)
     * by updating the title, time label, seek bar and buttons. Registered in onStart and removed
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service currently holds this screen's
            // playlist, so playback of another playlist never touches these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
                // name, so the sender has to include a valid name with each STATE_CHANGED
                // broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so the first broadcast after a restart
                        // looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        // Pausing may have left the time label hidden mid-blink, so stopping the
                        // blink also forces the label visible; the same pair appears for Playing
                        // and Preparing.
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, except when it already shows the
                        // no_track message, which is kept so the user still sees why nothing
                        // plays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the time label and, since the service now
                        // reports playing, schedules timeUpdater for its one-second ticks.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time label; the
                        // blink stops again on Playing, Preparing or Stopped.
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Preparing:
                        // While preparing, the now-playing text is shown straight away and the
                        // time resets to 0:00, so the previous track's position does not linger
                        // until the first position broadcast.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // After any state change every row is redrawn, since the adapter's rows may show
                // per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value feeds the seek bar progress and TimeFormatter, so
                // the bar's maximum and the formatter must use the same unit as the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev729177.app802314.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npt = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. Non-empty text arriving
                // while the service is stopped is blanked, unless the title shows no_track: for
                // example a stopped player whose title is a track name receives "Song" and shows
                // "" instead.
                if (npt == null || npt.length() == 0) {
                    npt = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    npt = "";
                }
                setTrackTitle(npt);
            } else if (!"com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev729177.app802314.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Receives the RINGTONE_SET and ERROR outcome broadcasts of SetRingtoneService; it is
     * registered in onStart and removed in onStop like the other receivers.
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
     * Handles the manager service's replies to loadPlaylist, expandPlaylist and savePlaylist. The
     * result playlist is not carried in the intent; it is read from
     * Radio234650_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist compares
                // against the old field: true when the service has no playlist or holds this one,
                // so the service only receives the new instance when it is not busy with another
                // playlist.
                boolean playThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are the modes saved by setRepeatMode and setShuffleMode.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // A null current playlist means the manager produced nothing usable, and the
                // screen keeps what it shows.
                Playlist p = Radio234650_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The loaded file may carry other modes, so the ones from preferences are put
                    // back before anything uses the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshPlaylistView so the new instance already
                    // points at the track the service is playing when the rows are drawn;
                    // savePlaylist then writes the merged modes back.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        // Every place in this class that hands a playlist to the service also sets
                        // playerType to 3, the same value sent in the PLAYER_TYPE extra when
                        // binding.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service was paused on this playlist, the time label resumes blinking,
                    // because the replaced views and state would otherwise show a steady label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing fresh enough could be loaded, so the playlist is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED minus savePlaylist, since expandPlaylist asks the
                // manager to save after expanding.
                boolean playThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio234650_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner always stops on an EXPANDED
                // reply.
                endRefreshing();
            } else if ("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws on an unknown name. Only
                // ERROR_EXPANDING changes the screen, by stopping the spinner that expandPlaylist
                // started.
                String statusStr = intent.getStringExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            endRefreshing();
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
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because playback controls can be touched before the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true once connected; serviceBindStarted is true from the bindService call
     * until onStop, so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindStarted = false;
    /**
     * Receives the bound AudioService and reconciles it with this screen: UI first, then which
     * playlist instance both sides use, then any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef is a reference to the
            // service; get() may return null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;
            // The UI is refreshed first so a service that was already playing this playlist shows
            // its title, time and buttons at once.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Three cases: the service has no or an empty playlist, so it gets ours; it holds the
            // same playlist, so this screen and the adapter adopt the service's instance and both
            // share one current index; or it holds another playlist, which is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                    // An explicit track index from the launching intent wins over autoPlayOnStart,
                    // which plays track 0. Both are cleared after use so a later reconnection does
                    // not start playback again; with no playlist yet, refreshPlaylistView handles
                    // them instead.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Once the cache service is bound, it is asked to merge and delete "audio_cache.dat" and to
     * select this screen's own cache file, and only then is CacheSyncTask started, because that
     * task reads entries of the selected file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.requestMergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Radio234650_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio234650.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Drops the loader reference together with the bound flag when the cache service goes
            // away.
            playlistLoader = null;
        }
    };
    /**
     * Created in cacheServiceConnection and cancelled and cleared in onStop, so at most one sync
     * runs per start.
     */
    private Radio234650.CacheSyncTask cacheSyncTask;
    /**
     * True only for a fresh launch that did not come from the notification; cleared once a track
     * has been started from it.
     */
    private boolean autoPlayOnStart;
    /**
     * Makes other the service's playlist while keeping the service on the track it is playing. If
     * the service's playlist neither matches the field nor is the same playlist as other, the
     * method returns and the service is untouched. Otherwise the playing item is located in other:
     * for example, service item at index 4 while other holds it at 5; indexOf gives 5 and
     * other.setCurrentIndex(5) is called.
     */
    private void syncPlaylist(Playlist other) {
        if (audioService != null && other != null) {
            Playlist p1 = audioService.getPlaylist();
            if (p1 != null) {
                Playlist.checkState();

                // When the service's playlist matches the field, no index search is done and only
                // the player state is copied over.
                if (!p1.matches((Object) playlist)) {
                    if (p1.isSamePlaylist(other)) {
                        int i = p1.getCurrentIndex();
                        // The service's own index is kept only when the item at that index is
                        // really the service's current item; otherwise other is searched first by
                        // item and then by uri, and -1 is left when neither finds it.
                        if (i == -1 || !AudioItem.areSame(p1.getItem(i), audioService.getCurrentItem())) {
                            i = -1;
                            AudioItem ai = audioService.getCurrentItem();
                            if (ai != null) {
                                i = other.indexOf(ai);
                                if (i == -1) {
                                    i = other.indexOfUri(ai.uri);
                                }
                            }
                        }
                        // An index of -1 or one outside other fails isValidIndex, so other keeps
                        // its own current index.
                        if (other.isValidIndex(i)) other.setCurrentIndex(i);
                    } else {
                        return;
                    }
                }
                // Copies the service's playback state into the new playlist so savePlaybackState
                // stores the real state.
                other.playerState = audioService.getState();
            }
            audioService.setPlaylist(other);
            audioService.playerType = 3;
        }
    }
    /**
     * Each tick shows or hides the time label and flips blinkVisible. As blinkVisible starts
     * false, the first tick hides the label. It is started when playback pauses and stopped, with
     * the label forced visible, on play, prepare and stop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Reads the service position, shows it on the seek bar and time label, and reposts itself
     * after 1000 ms only while the service reports playing, so the ticks end by themselves on
     * pause or stop. A position of -1 means none is known and shows "0:00".
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Cleared in onStop and in playTrack. updatePlaybackUi only writes the title when this is
     * null, so clearing it is what makes the next update take the new track's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Restored from and saved under the key "LastBad7Html"; ionBadHtml returns false for a uri
     * equal to it, and for such a live stream onPrepareDialog shows empty stream info instead of
     * fetching it.
     */
    private volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These overrides feed the MivorioActivity base: analytics title and type, a list screen with
     * a toolbar, and no custom window colour handling.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234650_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent activity classes come from a string array resource, and reachability is answered
     * by one ActivityState shared by all instances of this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before any receiver is removed in
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio234650_activity_title);

        // Swaps the controls layout into the ViewStub; with an inflated id of NO_ID the inflated
        // root keeps the id from its own layout. A null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Any of the three buttons may be missing from the layout, so each is wired only when
        // found; onClick tells them apart by view id.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps an accent colour that was already set, reading it from AppConfig only while the
        // field still holds -1.
        if (accentColor == -1) {
            accentColor = AppConfig.getAccentColor(this);
        }

        // Set when the track info dialog was showing or still loading before the restart
        boolean trackInfoPending = false;
        // A non-null trackInfoItem means a metadata fetch was running; the framework re-creates
        // the managed loading dialog on restore, and its onPrepareDialog starts the fetch again
        // for that item. The remaining keys mirror onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on screen and into statusText.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh creation, so rotating the screen does
            // not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to playback that is already set up, so it never
        // autoplays track 0.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is not already loading, the playlist path is chosen now: expandable
        // playlists are loaded by the manager with a max age of DEFAULT_MAX_AGE (24 hours), or 0
        // when a track info dialog was showing or loading; other playlists are built here from the
        // resource arrays and shown at once.
        if (!Radio234650_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234650_track_types, R.array.Radio234650_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DEFAULT_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = CACHE_FOLDER_NAME;
                expander = expander.addTracks(this, R.array.Radio234650_track_files, R.array.Radio234650_track_titles,
                        R.array.Radio234650_track_descriptions, R.array.Radio234650_track_types);
                expander.addMode = Playlist.AddMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = getPlaylistRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234650_track_types, R.array.Radio234650_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio234650_PlaylistManager.isExpanding(this)) {
                beginRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the display rotation at creation time.
        if (display != null) initialRotation = display.getRotation();

        // -1 means "take the toolbar theme's colours"; onToolbarSwatchReady repeats this with the
        // swatch colour once one is ready.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int backColor, int textColor) {
        if (backColor != -1) {
            swatchColor = backColor;
            LinearLayout llBottomSheet = (LinearLayout)findViewById(R.id.music_controls);
            if (llBottomSheet != null) {
                llBottomSheet.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    /**
     * With -1 the text colour is derived from the toolbar theme attribute; if that attribute does
     * not resolve (0) the previous textColor stays. accentTextColor becomes the theme's disabled
     * shade of the text colour. The play, pause and stop icons are tinted and the title and time
     * texts recoloured with textColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, theme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentTextColor = this.textColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentTextColor = ThemeUtils.getDisabledColor(ThemeUtils.getThemeColor(this, theme), this.textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Initial colours used until applyToolbarTheme sets theme or swatch colours.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;
    private int swatchColor;

    /**
     * Maps a RingtoneManager type to its user-visible label for messages; any other type throws
     * IllegalArgumentException, and the callers here pass only alarm, notification or ringtone.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and, for ringtones only, a phone radio. The first failing check shows a long toast;
     * if all pass, SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int position, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    private int initialRotation = -1;
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Every key written here is read back in onCreate. The dialog scroll position is captured only
     * while the track info dialog is showing, otherwise the last stored trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * All five start false. onCreateTrackMenu adds the ringtone, notification, alarm and share
     * entries only when the matching flag is set, and onContextItemSelected checks it again;
     * shareVisible decides whether the options menu keeps its share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Remembers the request and position, then: if storage write permission is missing, shows a
     * rationale dialog (OK asks the system, anything else abandons) or asks directly, and the
     * answer comes back in onRequestPermissionsResult; if granted already, sets the sound now and
     * clears the pending values.
     */
    private void requestSetSoundPermission(int requestCode, int item) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest, which is the
                                        // requestCode passed to this call, as the system request
                                        // code so onRequestPermissionsResult can map it back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio234650.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // showPermissionDialog only wires positive and negative
                                    // buttons, so every other value also abandons the flow.
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE_PLAYLIST:
                    setItemAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PLAYLIST:
                    setItemAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND_PLAYLIST:
                    setItemAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }
    /**
     * Opens the system write-settings screen for this app's package; the return arrives in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues with
     * requestSetSoundPermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev729177.app802314"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }
    /**
     * Before Android M (API 23) the write-settings permission is granted at install, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }
    /**
     * OK and Cancel share one listener that switches on which; back or an outside tap goes to the
     * cancel listener, which callers use to clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
              DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must still be set; -1 in either means the flow was
                    // abandoned while the settings screen was open.
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        requestSetSoundPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * An empty grantResults array, which Android delivers when the request was interrupted, counts
     * as a denial. The pending values are cleared for every request code, including those passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PLAYLIST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND_PLAYLIST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND_PLAYLIST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the preferred player type each time the screen becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            // Binds with the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service
            // if needed, and serviceBindStarted guards against a second bind before
            // onServiceConnected runs.
            Intent svc = new Intent("com.mivorio.dev729177.app802314.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 3);
            bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The flag takes bindService's return value, so a bind that fails is tried again on
            // the next onStart.
            audioCacheBound = bindService(new Intent("com.mivorio.dev729177.app802314.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every onStart registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev729177.app802314.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Only has an effect when audioService is already set, for example when the activity
        // returns from the background with the same instance.
        updatePlaybackUi();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio234650_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    private boolean configChanging;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept over a configuration change and cleared in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }
    /**
     * The share item becomes an always-visible action only when shareVisible is set and is removed
     * otherwise; the refresh item exists only when needRefreshAction is set, and a spinner
     * requested before this point is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                beginRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * True for any non-null uri other than lastBadHtml; null always gives false. onPrepareDialog
     * uses it to choose between fetching stream metadata and showing empty stream info.
     */
    private boolean ionBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; a phone type of
     * PHONE_TYPE_NONE means no phone radio, which blocks setting ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The argument travels as the MAX_AGE_MILLISECS extra together with the playlist file name;
     * the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minAge) {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.action.LOAD", null, this,
                Radio234650_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh item; saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Seeds the manager's static current playlist with an empty playlist carrying the cache folder
     * name, modes and owner class, then sends the resource ids to fill it and asks for a save
     * afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234650_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = CACHE_FOLDER_NAME;
        expander.addMode = Playlist.AddMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = getPlaylistRepeatMode();
        expander.ownerClassName = getClass().getName();

        Radio234650_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234650_track_files);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234650_track_titles);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234650_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234650_track_types);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        beginRefreshing();
    }
    /**
     * Shuffle and repeat preferences live in this shared file, separate from the per-activity
     * preferences used for scroll position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev729177.app802314.AudioActivity", 0);
    }
    /**
     * The saved preference wins; without one the mode comes from the current playlist, then from
     * the service, then falls back to SEQUENTIAL. A saved string that is not a ShuffleMode name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Repeat mode falls back to OFF when no preference has been saved.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index (0
     * without a playlist). Previous and next go through the service only while it plays this
     * playlist, otherwise they just move the local index. Shuffle toggles between two modes;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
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
                }
            }
        }
    }
    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, and stores it with commit so getPlaylistShuffleMode sees it at once. The options
     * menu passes a null message to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) p.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Unlike shuffle, the service is told through setRepeatMode instead of through its playlist
     * object; the mode is also stored for later loads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Builds the shared toast on first use with empty text and then only swaps its text, so an
     * empty or null message shows nothing.
     */
    private void showToast(String message) {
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
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Before the options menu exists refreshMenuItem is null, so the request is only remembered in
     * refreshSpinning and replayed by onCreateOptionsMenu; once the item exists its action view is
     * expanded and the flag cleared.
     */
    private void beginRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    /**
     * Collapses the refresh item's action view if present, and always clears the deferred request
     * so a later menu creation does not restart it.
     */
    private void endRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the index saved by savePlaybackState. With a bound service it also serves pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio234650));
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_TOP_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track plays when the service is stopped, or paused on another playlist.
            // Example: launched with AutoPlayTrack 2 while the service is paused on another list,
            // playReady is false, so track 2 plays. The index is cleared either way; with no
            // request the method returns before clearing autoPlayOnStart.
            boolean playReady = false;
            if (autoPlayTrackIndex >= 0) {
                playReady = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playReady)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                playReady = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playReady)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, removes the receivers, forgets cached views and stops the spinner, so
     * onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio234650_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio connection is also unbound when the bind was only started, because bindService
        // registered the connection even before onServiceConnected ran.
        if (serviceBound || serviceBindStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        endRefreshing();
    }
    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback, which checks trackInfoTask, does
        // nothing on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * "This playlist" means the service holds the same playlist, whatever its playback state;
     * every broadcast and UI update is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * The pause button shows only when playback is running on this playlist; in every other case
     * the play button shows. Buttons are looked up again if their fields are null.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Builds "radio_event" from the activity name in lower case plus the suffix.
     */
    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + EVENT_SUFFIX;
    }
    private static final String EVENT_SUFFIX = "_event";
    private static final String LIST_TOP_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * 86,400,000 ms is 24 h (24 * 60 * 60 * 1000), the max age used for the first playlist load.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;
    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the service
     * starts, because the SAVE intent only carries the file name; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.action.SAVE", null, this,
                Radio234650_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", FILENAME);

        Radio234650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Keeps statusText in step with the view so the title survives recreation even when the view
     * is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Sets the local index, checks that the adapter has a row at that index, then hands the
     * playlist to the service and starts it there. If the service is not bound yet the play intent
     * is also used to bind, otherwise the UI is refreshed right away.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter exists only after refreshPlaylistView has run, so before a playlist is shown
        // nothing is played.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = a != null ? (AudioItem)a.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view reference makes updatePlaybackUi rewrite the title with the
                // new track's text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindStarted = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * True only with a bound cache service, a non-empty name and a file that exists at the path
     * the service maps that name to.
     */
    private boolean isCachedFile(String localURI) {
        return audioCacheService != null && localURI != null && localURI.length() > 0
                && new File(audioCacheService.getFilePath(localURI)).exists();
    }

    private void updatePlaybackUi() {
        // A local copy keeps every call in this method on the same service object even if the
        // field changes meanwhile.
        final AudioService service = audioService;
        if (service != null && isPlayingThisPlaylist()) {
            if (service.hasTrack()) {
                // The title is only written when the view reference was cleared (by onStop or
                // playTrack); otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }
                int time = service.getPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                // While playing, timeUpdater is scheduled one second out and then keeps itself
                // going.
                if (service.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(service.isPlaying());
        }
    }
    /**
     * Saves the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in the activity preferences; nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_TOP_INDEX, topIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True means handled here. The shuffle items and repeat items without a playlist return false,
     * so super also gets them; unknown ids go to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            // With a service track, the message is the listening_to text for the now-playing text
            // (unless empty or no_track), followed by the item uri when it is remote. Otherwise a
            // current local track gives buildTrackDescription, and an empty result falls back to
            // the app name.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildTrackDescription(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppConfig.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else {
            result = false;
        }
        return result ? true : super.onOptionsItemSelected(item);
    }
    /**
     * Reconciles cache records for every playlist item with the files on disk and the network
     * state. A "downloaded" flag is cleared when the cache cannot be used or when the local file is
     * missing. A DOWNLOADED state without the flag is confirmed or reset to NONE. Queued non-stream
     * items are downloaded on mobile. PLAYING or STREAMING items that are no longer current become
     * STOPPED. The current item is set to STREAMING, PLAYING or PAUSED. The result reports whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; the worker reads the activity's playlist
         * and services through it.
         */
        Radio234650 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.canUseCache();
                boolean mobile = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, and only items whose isSameAs matches the current item count
                    // as playing.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playing = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(playing);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.downloaded) {
                                if (!cacheUsable || !activity.isCachedFile(ci.fileName)) {
                                    activity.audioCacheService.setLocked(uri, false);
                                    dataChanged = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.isCachedFile(ci.fileName)) {
                                    activity.audioCacheService.setLocked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState cacheState = ci.state;
                            // Queued entries start downloading only when NetworkState.canDownload
                            // allows it and the item is cacheable and not a live stream.
                            if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingThis || !isPlaying) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current item's state comes from the service whether or not it has a
                        // cache entry: STREAMING or PLAYING while playing, PAUSED while paused,
                        // and no change when stopped.
                        if (playingThis && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded and DOWNLOADED checks run, so
                    // playing states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.downloaded) {
                                if (!cacheUsable || !activity.isCachedFile(ci.fileName)) {
                                    activity.audioCacheService.setLocked(uri, false);
                                    dataChanged = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.isCachedFile(ci.fileName)) {
                                    activity.audioCacheService.setLocked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService s = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }
        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Clears the task and item first, so a later onPrepareDialog of the loading dialog does not
     * start another fetch; the dialog swap is posted to the handler so it runs on the main thread
     * whichever thread delivers the callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_INFO);
                    setTrackInfoFields(item, sci);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    ionBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Track info shown by onPrepareDialog; all are saved in onSaveInstanceState so the dialog can
     * be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Without stream info the title is the item title. With it the song title follows after a
     * blank line, and the stream block lists status, current and unique listeners, peak, max and
     * bitrate, one per line. Artist, album and year are always cleared here.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastInfo sci) {
        String trackShoutcast = "";
        // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
        // "no info".
        if (sci == null || sci == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (sci.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + sci.getSongTitle();
            }
            // A non-zero status shows as online, zero as offline.
            String status = getString(sci.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackShoutcast = "";
            trackShoutcast += status
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, sci.currentListeners, sci.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, sci.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, sci.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, sci.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoShoutcast = trackShoutcast;
    }
    /**
     * Builds the text inside listening_to. Examples: title "T", album "A", year "Y" gives "T (A,
     * Y)"; only a year gives "T (Y)"; a remote item appends a space and its uri. Without a title
     * the uri alone is used, and a null item yields listening_to with empty details.
     */
    private String buildTrackDescription(AudioItem item) {
        String tracksDetails = "";
        if (item != null) {
            {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                tracksDetails = "";
                if (title != null && title.length() > 0) {
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    tracksDetails = title;
                    if (hasAlbum || hasArtist || hasYear) {
                        tracksDetails += " (";
                        if (hasAlbum) {
                            tracksDetails += album;
                            if (hasArtist) tracksDetails += ", " + artist;
                            if (hasYear) tracksDetails += ", " + year;
                        } else if (hasArtist) {
                            tracksDetails += artist;
                            if (hasYear) tracksDetails += ", " + year;
                        } else if (hasYear) {
                            tracksDetails = tracksDetails + year;
                        }
                        tracksDetails += ")";
                    }
                    if (item.isRemote()) {
                        if (tracksDetails.length() > 0) tracksDetails += " ";
                        tracksDetails += item.uri;
                    }
                } else {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        tracksDetails = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, tracksDetails);
    }
    /**
     * Creates the two managed dialogs. Cancelling the loading dialog cancels a running fetch and
     * clears its item; the track info dialog's view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LOADING_INFO: {
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_INFO);
                        }
                    }
                });
                return p;
            }
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater
                        = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder tiBuilder = new AlertDialog.Builder(this);
                tiBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the next
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dialog = tiBuilder.create();
                return dialog;
        }
        return super.onCreateDialog(id);
    }
    private View trackInfoView;
    /**
     * For the track info dialog each section is shown only when its text is non-empty and the
     * title falls back to track_has_no_title. For the loading dialog a fetch starts for
     * trackInfoItem; without one the loading dialog is removed via a post.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content; before layout the saved offset could not be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_LOADING_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams get stream metadata through MetadataFetchTask2, unless
                    // ionBadHtml rejects the uri, in which case empty stream info is shown at
                    // once.
                    if (item.type.isLiveStream()) {
                        if (ionBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask2.MetadataCallback callback
                                    = new MetadataFetchTask2.MetadataCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo sci) {
                                    // A cancelled or replaced task leaves trackInfoTask null or
                                    // cancelled, so a late result is dropped.
                                    if (isCancelled()) {
                                        return;
                                    }
                                    showTrackInfo(item, sci);
                                }
                                private boolean isCancelled() {
                                    return trackInfoTask == null || trackInfoTask.isCancelled();
                                }
                            };
                            MetadataFetchTask2 task = new MetadataFetchTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataFetchTask.MetadataFetchCallback callback
                                = new MetadataFetchTask.MetadataFetchCallback() {
                            // Runs for non-stream items; title and description fall back to the
                            // item's own values when the metadata leaves them null, and artist,
                            // album, year and extra info come from the metadata only.
                            @Override
                            public void onMetadata(Metadata metadata) {
                                if (isCancelled()) {
                                    return;
                                }
                                String trackArtist = "";
                                String trackAlbum = "";
                                String trackYear = "";
                                String trackDescription = item.description;
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                if (metadata != null) {
                                    trackInfoTitle = metadata.title != null ? metadata.title : item.title;
                                    trackArtist = metadata.artist;
                                    trackAlbum = metadata.album;
                                    trackYear = metadata.year;
                                    trackDescription = metadata.description != null ? metadata.description : item.description;
                                    trackInfoShoutcast = metadata.extraInfo;
                                }
                                trackInfoArtist = trackArtist;
                                trackInfoAlbum = trackAlbum;
                                trackInfoYear = trackYear;
                                trackInfoDescription = trackDescription;
                                // The task and item are cleared before the dialogs switch, so a
                                // later recreation does not fetch again.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_LOADING_INFO);
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                            private boolean isCancelled() {
                                return trackInfoTask == null || trackInfoTask.isCancelled();
                            }
                        };
                        // Assets are read through a file descriptor; the playlist folder is
                        // prefixed when set, so folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String pathaname = item.uri;
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    pathaname = playlist.folder + "/" + pathaname;
                                }
                                task.execute(getAssets().openFd(pathaname));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_LOADING_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_INFO);
                        }
                    });
                }
                break;
        }
    }
    /**
     * The manager's playlist file; every load, expand and save intent here and the playlist load
     * PendingIntent use it.
     */
    private static final String FILENAME = "Radio234650_playlist.json";
    /**
     * Built from constant pieces; it names both the playlist built in onCreate and the empty one
     * seeded by expandPlaylist.
     */
    protected static final String CACHE_FOLDER_NAME = "Radio234650/"
            + "radio_playlist_"
            + 8 + "02314" + "_" + 7 + "29177" + "_" + 234650;
    /**
     * Intent extra read once in onCreate for a fresh launch; -1 when absent.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * The group id of each entry says which action it is and the item id carries the row position,
     * which onContextItemSelected reads back. Group 6 opens track info, CacheMenu.addEntries adds
     * further entries for the same position, and groups 1 to 4 appear only when their flag allows
     * them.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                CacheMenu.addEntries(contextMenu, position, item, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * A position of -1 goes straight to super. Each group checks its preconditions again, since
     * the playlist or services may have changed while the menu was open.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The write-settings check comes before the storage check: on API 23 and later
                    // without it, the settings screen opens first and onActivityResult continues
                    // with requestSetSoundPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(REQUEST_SET_RINGTONE_PLAYLIST, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PLAYLIST, position);
                        break;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(REQUEST_SET_NOTIFICATION_SOUND_PLAYLIST, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PLAYLIST, position);
                        break;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(REQUEST_SET_ALARM_SOUND_PLAYLIST, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PLAYLIST, position);
                        break;
                    }
                    break;
                case 4:
                    // The share intent is only sent when a playlist and an item were found;
                    // otherwise a toast explains why.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message = buildTrackDescription(item2);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppConfig.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item before showDialog is what makes onPrepareDialog of
                            // the loading dialog start the fetch for it.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_LOADING_INFO);
                        }
                    }
                    break;
                // Download then play: the play request is wrapped in a PendingIntent with a fresh
                // IdGenerator request code, because PendingIntents that differ only in extras are
                // treated as the same. A second PendingIntent reloads the playlist. The bound
                // cache service gets it directly, otherwise a DOWNLOAD intent carries it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestIdBase = IdGenerator.next();
                                Playlist plist = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev729177.app802314.audio.action.PLAY", null, this,
                                        AudioService.class);
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYER_TYPE", 3);
                                if (plist != null) {
                                    intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", plist.id);
                                }
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio234650_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev729177.app802314.extra.TITLE", title);
                                }
                                Intent svcIntent = Radio234650_PlaylistManager.createLoadIntent(this, FILENAME);
                                intent.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                svcIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestIdBase, intent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only, through the bound cache service or, when unbound, a DOWNLOAD
                // intent with AUTOPLAY false; live streams are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and this row is
                    // its current item, so other rows cannot stop unrelated playback.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restarts the row from the beginning: the current item is sought to 0, and the
                // cached progress for its uri is reset to 0 even when it is not current, if the
                // cache service is bound; rows are redrawn when either happened.
                case 18:
                    boolean playReady = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            playReady = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            playReady = true;
                        }
                        if (playReady) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy through the bound cache service or, when unbound,
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev729177.app802314.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
}
