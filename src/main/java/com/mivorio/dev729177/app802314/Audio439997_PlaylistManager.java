/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. Each job records its progress as a PlaylistStatus,
 * kept both in a field and in shared preferences, so the static getStatus, isLoading, isExpanding
 * and isBusy can read it from any context. Loaded and expanded playlists go into a static
 * currentPlaylist, which later expand and save requests work on, so a load or setCurrentPlaylist
 * must come before them. A cancel request is handled on the main thread in onStartCommand, which
 * flags and cancels the running tasks instead of waiting in the queue.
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

public class Audio439997_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL is also intercepted early in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.action.SAVE";
    private static final String ACTION_PREFIX = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.";
    /**
     * Actions of the local broadcasts sent back to listeners; each is sent with the DEFAULT
     * category.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys start with a different prefix from the action strings above, one without the
     * Audio439997 segment.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS";
    /**
     * Also serves as the name of the private shared-preferences file that holds the persisted
     * status.
     */
    private static final String ACTION_PLAYLIST_MANAGER = "com.mivorio.dev729177.app802314.Audio439997.PlaylistManager";
    /**
     * Static so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once set it stays set for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the persisted status for this instance; broadcastError and the NOT_LOADED broadcast
     * read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held so that onStartCommand and onDestroy can cancel whichever task is running.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio439997_PlaylistManager() {
        super("Audio439997_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; a request without the extra gets a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio439997_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null; on success it also sets FRESH and tells AudioService. A
     * cancelled or failed load returns null without changing the status, which stays at LOADING as
     * set by the caller.
     */
    private Playlist loadPlaylist(String str, long j) {
        this.loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loadTask == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loadTask.load(this, str);
            if (this.loadTask.isCancelled() || this.loadTask.isFailed()) {
                return null;
            }
            // A positive max age rejects files older than it or dated in the future
            long j2 = currentTimeMillis - this.loadTask.timestamp;
            // For example, with j of 86400000 and a file stamped 90000000 ms ago, j2 exceeds j and
            // the result is STALE; with j of 0 the check is skipped.
            if (j > 0 && (j2 < 0 || j2 > j)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus, or UNKNOWN if none has been stored yet; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(ACTION_PLAYLIST_MANAGER, 0);
        return (sharedPreferences != null && sharedPreferences.contains("STATUS")) ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist; a null playlist or a null or empty
     * file name fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loadTask = new Playlist.PlaylistLoader(playlist);
        if (this.loadTask == null) {
            return;
        }
        try {
            this.loadTask.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            // This literal is the same key as EXTRA_FILENAME.
            intent.putExtra("com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME", str);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * Updates the field and the persisted copy; commit writes synchronously, so a getStatus call
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PLAYLIST_MANAGER, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name with the optional file name and playlist id, so setStatus must
     * run first for listeners to see the failure status.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status != PlaylistStatus.LOADING) {
            if (status != PlaylistStatus.EXPANDING) {
                return false;
            }
        }
        return true;
    }

    /**
     * True while saving or expanding; loading alone does not count as busy.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status != PlaylistStatus.SAVING) {
            if (status != PlaylistStatus.EXPANDING) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every reply needs the broadcast manager, so it is fetched before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while a save is in progress,
        // because saves also run through loadTask.
        if (!(this.status == PlaylistStatus.SAVING || this.loadTask == null || (!this.loadTask.isPending() && !this.loadTask.isRunning()))) {
            this.loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        // A pending or running expansion is cancelled outright.
        if (!(this.expandTask == null || (!this.expandTask.isRunning() && !this.expandTask.isPending()))) {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the work starts, so isLoading reports true throughout.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, one day.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // A set cancel flag or a cancelled task takes precedence over any result and is
                // reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // A null result that was not cancelled is reported with whatever status
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent intent3 = new Intent();
                    intent3.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String str = playlist.id;
                    Playlist playlist2 = null;
                    // Resource ids of four string arrays, for files, titles, descriptions and
                    // track types, each defaulting to 0.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is skipped for an empty file name; a null name still
                    // reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean booleanExtra = "".equals(stringExtra2) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expandTask != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                Playlist.PlaylistExpander playlistExpander = this.expandTask;
                                // Playback settings are copied from the current playlist, so the
                                // expanded one keeps its repeat, shuffle, index, position and add
                                // mode.
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                playlistExpander.addMode = playlist.addMode;
                                playlist2 = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as CANCELLED_EXPANDING; otherwise a null
                    // result becomes ERROR_EXPANDING.
                    if (this.expandTask == null || !this.expandTask.isCancelled()) {
                        if (playlist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist from before expansion;
                            // currentPlaylist then becomes the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist2 != null) {
                                Intent intent4 = new Intent();
                                intent4.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent4.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist2;
                                intent4.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                                this.broadcastManager.sendBroadcast(intent4);
                            }
                            if (booleanExtra) {
                                // The chained save moves the status on from EXPANDED to SAVING,
                                // and then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist2, stringExtra2);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
                // There is no current playlist to expand, so the error carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running on the worker thread; the intent is then passed on and queued anyway, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
