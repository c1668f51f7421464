/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents. onHandleIntent sends load requests to loadPlaylist, runs
 * expansion inline and sends saves to savePlaylist. Every step records a PlaylistStatus through
 * setStatus, both in the volatile field and in shared preferences, so other components can poll it
 * with readStatus and the isX helpers. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save requests work on, so a load or setCurrentPlaylist must
 * come first. ACTION_CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio234652_PlaylistManager extends IntentService {

    /**
     * Latest status of this instance; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked by onHandleIntent after a load and before an expansion;
     * once set, it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander are kept in fields so the main thread can flag them on cancel or destroy
     * while the worker thread runs them; during a save the loader field holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across service instances and with callers through getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expansion replaces it, and expand and save requests
     * read it.
     */
    private static Playlist currentPlaylist;

    public Radio234652_PlaylistManager() {
        super("Radio234652_PlaylistManager");
    }

    //region Static methods
    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio234652_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist, which applies only
        // when the limit is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, so it shows the last step even from another
     * component or after this service has stopped; it is UNKNOWN when nothing was ever written.
     * valueOf needs a PlaylistStatus constant name, and setStatus writes one through
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, 0);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand request can end with a save of its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    //endregion

    //region Lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent reaches onHandleIntent and used for every result broadcast,
        // which stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent only sees it
        // after earlier queued requests finish, so cancel is acted on here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, because the loader field
        // then holds the saving loader; an expander is flagged whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    //endregion

    //region IntentService implementation
    /**
     * Handles processing intent
     *
     * @param intent playlist intent
     * @pre This method is invoked on the worker thread with a request to process.
     * @post Sends an appropriate broadcast with the result of processing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            int filesId, titlesId, descriptionsId, trackTypesId;
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation takes priority: if the flag or either worker reports cancelled,
                    // even a playlist that did load is dropped and CANCELLED_LOADING is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra carries the reason it left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader reported a failure.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips loading entirely; broadcastError leaves out
                    // the filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist, so it needs an earlier successful
                // load or setCurrentPlaylist; with none, ERROR_EXPANDING is sent with no filename
                // or id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource, and a missing extra gives 0; the
                    // four arrays are read and passed to expand in this order.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING; an empty filename disables the save.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expand runs, so a cancel arriving
                            // meanwhile can reach it; the image, link, queue, title and add mode
                            // of the source playlist are copied onto it below so the built
                            // playlist carries them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] tracktypes = res.getStringArray(trackTypesId);
                                expander.imageUrl = playlist.imageUrl;
                                expander.linkUrl = playlist.linkUrl;
                                expander.queue = playlist.queue;
                                expander.title = playlist.title;
                                expander.addMode = playlist.addMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expand reports
                    // CANCELLED_EXPANDING even though a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the source playlist, before currentPlaylist is
                        // switched to the expanded one below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING or SAVED is written.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this request is processed; a null
                // playlist or filename yields ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    //endregion

    //region Internal helper methods
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Returns the playlist only when it is fresh; on cancel, failure, staleness or an I/O
        // error it returns null and leaves the reason in status for onHandleIntent.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age compares the file's timestamp with the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without changing status, which stays LOADING; onHandleIntent then
                // chooses between the cancelled and not-loaded broadcasts.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                long age = now - loader.timestamp;
                // A timestamp ahead of the clock gives a negative age and also counts as stale.
                // Example: with the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
                // before now is STALE, while one stamped 3,600,000 ms ago passes.
                if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only of a fresh playlist, after FRESH has been
                // persisted.
                AudioService.onPlaylistLoaded(playlist);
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
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it puts a
     * loader wrapping the playlist into the loader field, which is why onDestroy checks for SAVING
     * before flagging the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                // SAVED and the saved broadcast follow only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so callers set the status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    //endregion

    private final static String PREFIX = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.";
    /**
     * Name of the preferences file holding STATUS_KEY; public so other components can open the
     * same file.
     */
    public final static String PREFS_KEY = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";
    public final static String ACTION_LOAD = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.action.CANCEL";
    public final static String EXTRA_FILENAME = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.PLAYLIST_ID";
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev729177.app802314.Radio234652.PlaylistManager.broadcast.ERROR";
}
