/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * in SharedPreferences, so other components can query progress through the static helpers without
 * holding the service. A successful load or expand stores its result in the static latestPlaylist,
 * and later expand and save requests work from that playlist. Cancel requests are handled in
 * onStartCommand on the main thread. They mark the in-flight loader or expander, and the worker
 * checks those marks after the work returns.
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

public class Audio473383_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with the static getter and
     * setter; load and expand replace it, while expand and save read it.
     */
    private static Playlist latestPlaylist = null;
    /**
     * Action names and broadcast names both start with this string, which getActionPrefix exposes
     * to callers.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev729177.app802314.Audio473383.PlaylistManager.";
    /*
     * REQUESTS
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    /**
     * An expand request has no playlist of its own; it works on latestPlaylist and fails with
     * ERROR_EXPANDING when none is set.
     */
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Common keys used in requests and broadcasts */
    public static final String EXTRA_FILENAME = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.PLAYLIST_ID";
    /** Keys for ACTION_LOAD_PLAYLIST requests only */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Keys for ACTION_EXPAND_PLAYLIST requests only */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; the expanded playlist is then
     * written with savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /*
     * BROADCASTS
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for every failed or cancelled request, with EXTRA_STATUS saying which failure it was.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /** Key for the status in error and not-loaded broadcasts */
    public static final String EXTRA_STATUS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS";

    /** Current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The status is persisted here rather than only kept in the field, so readStatus can answer
     * for any Context.
     */
    private static final String SHARED_PREFS =
            "com.mivorio.dev729177.app802314.Audio473383.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and mark these while
     * the worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set on the main thread by a cancel request and checked by the worker between steps.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Assigned in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio473383_PlaylistManager() {
        super("Audio473383_PlaylistManager");
    }

    /**
     * Creates an intent to request that a playlist be loaded from the filesystem if it exists.
     * The maximum age default is 0 ms. That is, there is no limitation on age at the time of
     * the load.
     * <p>
     * When the request is processed, the service will broadcast either
     * {@link Audio473383_PlaylistManager#BROADCAST_PLAYLIST_LOADED} if it found and loaded
     * the playlist or {@link Audio473383_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED} if it
     * could not load the playlist.
     *
     * @param context Context
     * @param filename File name of the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sets max age to 0 explicitly; without this extra onHandleIntent would fall back to a
        // 24-hour limit.
        Intent i = new Intent(
            ACTION_LOAD_PLAYLIST, null, context, Audio473383_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a playlist if one can be found in the filesystem.
     *
     * @param filename File name of the playlist to load
     * @param maxAge Maximum age of the file in milliseconds
     * @return Playlist, or null if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured against the start of
                // the request and not its end.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: loadTime 100000 and timestamp 40000 give age 60000; with maxAge
                    // 30000 this is STALE and null is returned. A negative age (file newer than
                    // now) also counts as stale. A maxAge of 0 or less skips the check.
                    long age = loadTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a non-null result, so the caller treats null as
                        // not loaded. The reason is left in status.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * Reads the state of the playlist manager from SharedPreferences.
     * This is a static method to allow any component to determine the
     * state of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet, for example before the first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
                String sStatus = sharedPrefs.getString(
                        SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string is always written from status.name() by setStatus.
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
                status = PlaylistStatus.valueOf(sStatus);
            }
        }
        return status;
    }

    /** @return the common prefix for all actions intended for the PlaylistManager */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Sets the latest playlist. */
    static void setLatestPlaylist(Playlist playlist) {
        latestPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        Intent i;
        if (playlist != null) {
            // A null playlist, a null or empty filename, or an IOException all fall through to the
            // ERROR_SAVING broadcast at the end.
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field with one wrapping the playlist to save; onDestroy
                // leaves it running while status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only when the success path did not return. The status is set before
        // broadcastError because the broadcast copies it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                // Uses commit, which writes synchronously, so a readStatus made right after this
                // call sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so callers must call setStatus
        // first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /** @return latest playlist if available */
    static Playlist getLatestPlaylist() {
        return latestPlaylist;
    }

    /**
     * Used to determine whether the playlist manager is currently expanding a playlist.
     *
     * @return TRUE if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component without a reference to the service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Used to determine whether the playlist manager is currently loading or expanding a playlist.
     *
     * @return TRUE if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Used to determine whether the playlist manager is currently saving or expanding a playlist.
     *
     * @return TRUE if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so a shutdown during SAVING still lets the file be
        // written.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Interrupts an expansion still pending or running when the service is destroyed, for
            // example after a cancel request calls stopSelf.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Intent i;
            String filename;

            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before the filename is validated, so observers see LOADING even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0, meaning no age limit.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hr in ms
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxPlaylistAge);
                    // A cancel wins over any result, so a playlist loaded just before cancellation
                    // is discarded and CANCELLED_LOADING is reported instead.
                    if (cancelRequested || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getLatestPlaylist on PLAYLIST_LOADED finds the new playlist.
                            latestPlaylist = pl;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The base playlist is whatever the last load or expand stored.
                Playlist pl = getLatestPlaylist();
                if (pl != null) {
                    Playlist expPl = null;
                    playlistId = pl.id;
                    // Missing resource ID extras default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since it is not equal to "". With the flag
                    // set, savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began skips the resource reads
                    // entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else {
                        Resources res = getResources();
                        if ((res != null)  && (pl != null)) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                // Four parallel string arrays are read from resources and passed
                                // together to the expander. Metadata that the arrays do not hold
                                // is copied from the base playlist.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = pl.artist;
                                expander.imageUrl = pl.imageUrl;
                                expander.album = pl.album;
                                expander.genre = pl.genre;
                                expPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion drops any partial
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        if (expPl != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base one, so a later save request
                            // writes the expanded version.
                            latestPlaylist = expPl;
                            i.putExtra(EXTRA_PLAYLIST_ID, expPl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers hear of the
                        // expansion before any PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand produced. If there is none, savePlaylist
                // reports ERROR_SAVING.
                Playlist pl = getLatestPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // reach work already running on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
