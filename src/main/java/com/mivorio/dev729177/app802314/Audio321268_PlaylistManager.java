package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s
 * in a background thread and signalling the status of the operations
 * to registered listeners via broadcasts.
 */
public class Audio321268_PlaylistManager extends IntentService {
    /**
     * Prefix of the actions and broadcasts; also the name of the shared preferences.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev729177.app802314.Audio321268.PlaylistManager";
    /**
     * Prefix of the extras.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev729177.app802314.PlaylistManager";
    /**
     * Action to load a {@link Playlist} from file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    /**
     * Action to expand a {@link Playlist} from resources.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    /**
     * Action to save a {@link Playlist} to file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Action to cancel processing of a {@link Playlist}.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Broadcast that a {@link Playlist} was successfully loaded.
     */
    public static final String BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that a {@link Playlist} could not be loaded.
     */
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that a {@link Playlist} was successfully expanded.
     */
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast that a {@link Playlist} was successfully saved.
     */
    public static final String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast that an operation failed.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // Extras
    public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every service instance and by callers of the static accessors.
     * Loading and expanding set it, and expanding and saving read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, so it is only usable after that. Broadcasts stay within this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag to indicate a cancellation
    private volatile boolean cancelled;

    // The loader for a playlist being loaded or saved
    private volatile Playlist.PlaylistLoader playlistLoader;

    // The expander for a playlist being expanded
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name labels the single worker thread that runs onHandleIntent one intent at a time.
     */
    public Audio321268_PlaylistManager() {
        super("Audio321268_PlaylistManager");
    }

    /**
     * Get a Playlist intent specifying the file name to load.
     * @param context The application context.
     * @param fileName The name of the playlist file.
     * @return An {@link Intent} that can be used to load the specified playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Audio321268_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader gets no cancel reason, so a write in progress is not asked to
        // stop.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                // The loader is still busy so cancel it
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // The expander is still busy so cancel it
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel acts at once
            // instead of waiting behind queued work. cancelled is never reset, so it stays true
            // for this instance's lifetime.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel the IntentService
                cancelled = true;
                // Cancel the playlist loader, playlist expander and IntentService
                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and reaches onHandleIntent where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from file
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra, files older than one day count as stale. createLoadIntent
                // passes 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name gives ERROR_LOADING. The error broadcast then carries no
                // file name when the name was null.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a playlist loaded meanwhile is
                    // dropped and currentPlaylist is left as it was.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null); // It was cancelled so don't send for any further processing
                    } else if (newPlaylist != null) {
                        // Playlist object loaded successfully
                        broadcastLoaded(fileName, newPlaylist);
                    } else {
                        // We couldn't load the file
                        broadcastNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The same object as the static, not a copy. A local reference keeps a concurrent
                // setCurrentPlaylist from swapping it mid-expansion.
                final Playlist clonedPlaylist = currentPlaylist;
                if (clonedPlaylist != null) {
                    final String playlistId = clonedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // All four IDs must be given. The default 0 names no resource, so
                    // getStringArray throws Resources.NotFoundException, and nothing here catches
                    // it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes this check. With the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // The service was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (clonedPlaylist != null) {
                        // Got a Playlist to expand
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(clonedPlaylist.id, clonedPlaylist.name);
                            if (playlistExpander != null) {
                                // Get the list of file names from resources
                                String[] files = rsrc.getStringArray(filesResId);
                                // Get the list of file titles from resources
                                String[] titles = rsrc.getStringArray(titlesResId);
                                // Get the list of file descriptions from resources
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                // Get the list of track types from resources
                                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                // Copy the settings of the original playlist
                                playlistExpander.lastPlayed = clonedPlaylist.lastPlayed;
                                playlistExpander.playCount = clonedPlaylist.playCount;
                                playlistExpander.selectionMode = clonedPlaylist.selectionMode;
                                playlistExpander.selectionFilter = clonedPlaylist.selectionFilter;
                                playlistExpander.addMode = clonedPlaylist.addMode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding. Listeners get
                        // the expanded one, which broadcastExpanded also makes current.
                        AudioService.onPlaylistExpanded(clonedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // Saving follows the broadcast, so listeners hear EXPANDED before SAVED or
                        // ERROR, and the status moves on to SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand so nothing to do here
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. The stored
     * loader lets a cancel reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Current time, to compute the age of the loaded file
            long timestamp = System.currentTimeMillis();
            try {
                playlistLoader.load(this, fileName);
                // If the loader was cancelled or failed, no status is set here and it stays
                // LOADING. For example, with the one-day limit (86400000 ms), a file stamped 2
                // hours earlier has age 7200000 and is FRESH, while one stamped 25 hours earlier
                // is STALE.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // File was loaded, so check its age
                    long cacheAge = timestamp - playlistLoader.timestamp;
                    // A negative age counts as too old
                    if (maxAgeMillisecs <= 0 || (cacheAge >= 0 && cacheAge <= maxAgeMillisecs)) {
                        // File is new enough so create the Playlist object
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException handler because it is a subclass. Otherwise
                // NOT_FOUND could never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save a playlist to the specified file name
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, null name or empty name falls through to ERROR_SAVING without touching
        // any file.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from loading. onDestroy leaves this one alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or a failed write, because success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Broadcast that a playlist has been loaded
    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Save the current playlist
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILE_NAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Broadcast that a playlist could not be loaded
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets listeners tell NOT_FOUND, STALE and other outcomes apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast that a playlist has been expanded
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Save the current playlist
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Broadcast that a playlist has been saved
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast that an operation failed
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the action prefix for this IntentService so that broadcasts can be filtered.
     * @return The action prefix for this IntentService.
     */
    public static String getActionPrefix() {
        // The trailing dot makes the prefix match only names built from ACTION_PREFIX plus a dot.
        return ACTION_PREFIX + ".";
    }

    /**
     * Set the current {@link Playlist} for this IntentService.
     * @param playlist The {@link Playlist} to be set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current {@link Playlist} for this IntentService.
     * @return The current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get the current status of the IntentService.
     * @param context The context in which to access shared preferences.
     * @return The current {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default status is unknown
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the field, so it works without a running instance
        // and after a restart.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Set the status to the value stored in the shared preferences
            theStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    /**
     * Set the current status of the IntentService.
     * @param theStatus The new {@link PlaylistStatus} for the service.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        // Every broadcast is sent after a setStatus, and commit writes synchronously, so receivers
        // calling getStatus see the new status.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Check if the service is currently loading or expanding a {@link Playlist}.
     * @param context The context in which to access shared preferences.
     * @return Whether the stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the service is currently expanding a {@link Playlist}.
     * @param context The context in which to access shared preferences.
     * @return Whether the stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the service is currently either saving or expanding the current {@link Playlist}.
     * @param context The context in which to access shared preferences.
     * @return Whether the stored status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }
}
