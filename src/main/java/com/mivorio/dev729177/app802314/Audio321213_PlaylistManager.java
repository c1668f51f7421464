/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step is recorded as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * read helpers. A static playlist is shared by all callers: a successful load or expansion
 * replaces it, and expand and save read it. Cancel intents are caught in onStartCommand on the
 * main thread, where they set flags on the running loader or expander. The worker checks those
 * flags after each load or expand.
 */
package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading and
 * saving of playlist files in a service on a
 * background thread.
 */
public class Audio321213_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance and is shared with code that calls the static
     * get and set methods.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent. It is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio321213_PlaylistManager() {
        super("Audio321213_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks the extra
     * gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio321213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
  
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * or failed load without an exception leaves the status at LOADING, which the caller set.
     * Staleness is now minus the saved timestamp. With a 24-hour limit (86,400,000 ms), a
     * timestamp 90,000,000 ms old counts as STALE, and so does a timestamp in the future.
     * AudioService is told only about a fresh playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long dt = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long expiration = dt - playlistLoader.timestamp;
                    if (maxAgeMilliSecs > 0 && (expiration < 0 || expiration > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts the
     * filename. Any failure, including the precondition, sets ERROR_SAVING and sends an error
     * broadcast whose filename may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (ok) {
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefHelper = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if (prefHelper != null) {
            SharedPreferences.Editor prefs = prefHelper.edit();
            if (prefs != null) {
                prefs.putString("STATUS", status.name());
                prefs.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Gives UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefHelper = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        );
        if (prefHelper != null && prefHelper.contains("STATUS")) {
            String name = prefHelper.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance to send broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, but a pending or running
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running for an earlier intent. The cancel intent itself is still queued and does
        // nothing when it reaches onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
    
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
    * This method is invoked on the worker thread with a request to
    * process. Only one Intent is processed at a time, but the processing
    * happens on a worker thread that runs independently from other
    * application logic. So, if this code takes a long time,
    * it will hold up other requests to the same IntentService, but it will
    * not hold up anything else.
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                ;
            } else if (ACTION_LOAD.equals(action)) {
                // Load path. An empty or missing filename goes straight to ERROR_LOADING with an
                // error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L
                );
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority, so a playlist that did load is dropped if any
                    // cancel flag is set.
                    if (cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        // The reply carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without an exception.
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: builds a new playlist from the current one plus four string-array
                // resources named by id in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = (currentPlaylist == null ? null : currentPlaylist.id);
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final int feedEntriesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String feedEntriesFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read unless the filename is the empty string. A null
                    // filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(feedEntriesFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the current playlist's id, name and metadata,
                                // then expands the four arrays and builds the result.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] templatesArray = resources.getStringArray(feedEntriesArrayId);
                                    final String[] titlesArray = resources.getStringArray(titlesArrayId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander.copyright = currentPlaylist.copyright;
                                    playlist = playlistExpander.expand(templatesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion returns here, before EXPANDED is set or the static
                    // playlist is replaced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the previous playlist, held in the local variable,
                        // before the static field is set to the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio321213_PlaylistManager.currentPlaylist = playlist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // The save runs on this same worker thread, after the expanded broadcast
                        // has been sent.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, feedEntriesFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    
    /**
     * Action names use this prefix, while extras use EXTRA_PREFIX, which differs from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev729177.app802314.Audio321213.PlaylistManager.";
    }
    
    /**
     * Name of the preferences file that holds the single STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev729177.app802314.Audio321213.PlaylistManager";
    /**
     * Static fields initialize in text order, so PREFIX must be declared before the ACTION
     * constants that concatenate it.
     */
    private static final String PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.mivorio.dev729177.app802314.PlaylistManager.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
}
