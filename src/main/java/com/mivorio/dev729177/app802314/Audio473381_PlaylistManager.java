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
 * An {@link IntentService} subclass for handling asynchronous task requests. The loading,
 * expanding and saving of a playlist is considered a short-burst task that is independent of any
 * activity. This is implemented by broadcasting messages so that UI elements can respond to things
 * like updating loading indicators by whatever means they choose.
 */
public class Audio473381_PlaylistManager extends IntentService {
    /**
     * Unique per manager class, so this class's actions, broadcasts and stored status do not
     * collide with another playlist manager in the app. Receivers can filter on it through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev729177.app802314.Audio473381.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // Extras share one prefix across all playlist managers
    private static final String EXTRA_PREFIX = "com.mivorio.dev729177.app802314.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * This is the prefix without its trailing dot, e.g.
     * "com.mivorio.dev729177.app802314.Audio473381.PlaylistManager", so each manager keeps its
     * status in its own preferences file.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    /**
     * Holds PlaylistStatus.name(). readStatus parses it back with valueOf, so renaming an enum
     * constant makes a previously stored value throw IllegalArgumentException.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because these are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service. Invoked by the Android OS.
     */
    public Audio473381_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio473381_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given file. If
     * the service is already performing a task this action will be queued.
     *
     * Will load the file even if it is stale.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473381_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 skips the age check in loadPlaylist, so the file is accepted however old
        // it is.
        intent.putExtra(EXTRA_MAX_AGE, 0L); // Forces load
        return intent;
    }

    /**
     * Handles playlist load tasks in a service on a separate handler thread.
     *
     * @param filename The file location to load
     * @param maxAge The maximum age in milliseconds the file can be for it to be loaded
     * @return the loaded playlist, or null if not loaded or cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                long thisTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed load, no status is set here and null is returned. A
                // failed load therefore leaves the status at LOADING for the caller's broadcast.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loaded = loader.timestamp;
                    if (maxAge > 0) {
                        long fileAge = thisTime - loaded;
                        // A negative age means the stored timestamp is later than now, and it is
                        // also treated as stale. With the one-day default, a file from 25 hours
                        // ago gives 90000000 > 86400000 and is rejected.
                        if (fileAge < 0 || fileAge > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // The FileNotFoundException catch must stay ahead of the IOException one. It is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored in shared preferences.
     *
     * @param context To get preferences
     * @return The status value that was stored by the last status change
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A status that was never written yields UNKNOWN. Otherwise this is the last setStatus
        // value, which persists across process restarts until overwritten.
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            String statusString = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * @return The prefix for the actions this service is for (useful to know for filtering)
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given file.
     *
     * @param playlist The playlist to save
     * @param fileName The file location to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input is reported as ERROR_SAVING. When fileName is null, the error
        // broadcast carries no filename extra.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so destroying the service
        // does not cut a write short.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            // sending broadcast to the local BroadcastReceiver
            Intent it = new Intent();
            it.setAction(BROADCAST_PLAYLIST_SAVED);
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(it);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read it. commit
     * writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status. Filename and playlist id are added only when non-null, so
     * receivers must allow for their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent it = new Intent();
        it.setAction(BROADCAST_ERROR);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            it.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            it.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(it);
    }

    /**
     * @return the last loaded playlist (or null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the service is currently expanding the playlist and returns such information
     * in order to provide user feedback. Makes a call to read shared preferences.
     *
     * @return true if the service is currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads preferences rather than instance state, so it works from any context without a
        // running service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the service is currently either loading or expanding the playlist and returns
     * such information in order to provide user feedback. Makes a call to read shared preferences.
     *
     * @return true if the service is currently loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the service is currently either saving or expanding the playlist and returns
     * such information in order to provide user feedback. Makes a call to read shared preferences.
     *
     * @return true if the service is currently saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, as every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but a save in progress is not.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions passed in the Intent on the service's
     * handler thread.
     *
     * @param intent The request to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename, so isLoadingOrExpanding already reports true
                // while the request is handled.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // With the default max age of 24 × 60 × 60 × 1000 = 86400000 ms, files older than
                // a day come back null with status STALE.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel arriving meanwhile overrides its
                // result. An expander left by an earlier EXPAND request in this instance also
                // counts.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // sending broadcast to the local BroadcastReceiver
                        Intent it = new Intent();
                        it.setAction(BROADCAST_PLAYLIST_LOADED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        it.putExtra(EXTRA_FILENAME, filename);
                        it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(it);
                    }
                } else {
                    // sending broadcast to the local BroadcastReceiver
                    Intent it = new Intent();
                    it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader failed without an exception.
                    it.putExtra(EXTRA_STATUS, status.name());
                    it.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(it);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call from another thread cannot swap the
                // playlist mid-expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;

                // All four resource ids are needed. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A missing (null) filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] fileNameList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descList = resources.getStringArray(descriptionsResId);
                            String[] typeList = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // Copies the metadata so the expanded playlist keeps it alongside the
                            // new tracks.
                            playlistExpander.description = current.description;
                            playlistExpander.author = current.author;
                            playlistExpander.imageUrl = current.imageUrl;
                            playlistExpander.copyright = current.copyright;
                            playlist = playlistExpander.expand(fileNameList, titleList, descList, typeList)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Note that we use the old playlist, not the new
                    AudioService.onPlaylistExpanded(current);
                    if (playlist != null) {
                        // sending broadcast to the local BroadcastReceiver
                        Intent it = new Intent();
                        it.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after AudioService has received the old playlist, and
                        // before the broadcast so receivers see the expanded one.
                        currentPlaylist = playlist;
                        it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(it);
                    }
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds: the last loaded or expanded playlist, or
                // one given to setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, see onStartCommand below
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the task
        // already running instead of waiting behind it. cancelRequested is never reset, so later
        // LOAD and EXPAND requests to this instance are cancelled too.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Without a start id, this stops the service as a whole, and requests still queued are
            // not handled by this instance.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
