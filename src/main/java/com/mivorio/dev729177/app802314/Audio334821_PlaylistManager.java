/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome by local broadcast, and persists a status name in private SharedPreferences
 * so other components can poll it through the static helpers. A load reads a named file, rejects
 * it as STALE when it is older than the allowed age, and stores the result in the static
 * currentPlaylist. An expand reads that playlist, builds a fuller one from four string-array
 * resources, replaces currentPlaylist and can then save it, and a save writes currentPlaylist to a
 * file, so a load or setCurrentPlaylist must come first. A CANCEL intent is intercepted on the
 * main thread in onStartCommand, which is why the fields shared with the worker are volatile.
 */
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

public class Audio334821_PlaylistManager extends IntentService
{
    /**
     * Actions and every broadcast name built from this prefix carry the class-specific segment, so
     * only this service's intents and receivers match them.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev729177.app802314.Audio334821.PlaylistManager.";

    /**
     * Unlike the action prefix, extra keys have no class-specific segment.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev729177.app802314.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL_LOAD_EXPAND =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Long extra; loadPlaylist treats zero or a negative value as no age limit, and onHandleIntent
     * uses one day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sent on LOADED and EXPANDED broadcasts, and on ERROR broadcasts from the expand path, which
     * carry no filename.
     */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These four extras hold resource ids of string arrays read during an expand; a missing id
     * arrives as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only together with a non-empty EXTRA_FILENAME in the same expand intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast action begins with ACTION_PREFIX plus "broadcast.", so receivers can match
     * the whole family using getActionPrefix.
     */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Holds only the STATUS entry, written by setStatus and read by getStatus.
     */
    private static final String PREF_FILE_NAME =
            "com.mivorio.dev729177.app802314.Audio334821.PlaylistManager";

    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Set in onCreate; the broadcast paths rely on onCreate having run before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives a single service instance; load and expand replace it,
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read
     * this, while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Published so the main-thread cancel path and onDestroy can reach work running on the worker
     * thread; savePlaylist reuses the same field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and left set for the rest of this instance, so a later load or expand
     * handled by it also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Reads the persisted value, so it works from any context without a service instance; returns
     * UNKNOWN when the entry is absent, and a stored name matching no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_NAME_STATUS))
        {
            String name = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }
    public Audio334821_PlaylistManager()
    {
        super("Audio334821_PlaylistManager");
    }
    // static methods

    public static String getActionPrefix()
    {
        // Lets callers build or match the broadcast actions, which all start with this prefix.
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit LOAD intent whose max age of 0 disables the staleness check, so the file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio334821_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * A following expand or save then acts on this value rather than on one read from a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Puts a fresh loader in the shared field, reads the file and, on success, sets FRESH and
     * notifies AudioService; returns null when cancelled, failed, stale or on an I/O error, and
     * only the stale and exception paths change the status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;

        if (currentLoader != null)
        {
            PlaylistStatus errorStatus;

            try
            {
                // Taken before load so the time spent reading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // For example, now 1,000,000 and a timestamp of 400,000 give an age of
                    // 600,000, which passes a limit of 86,400,000 (one day) but fails a limit of
                    // 500,000.
                    long age = now - loader.timestamp;

                    // a non-positive max age accepts a playlist of any age
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        // A negative age, from a timestamp later than now, is treated as stale as
                        // well.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // AudioService is told only after FRESH has been persisted.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

                // Reached when the load was cancelled or failed; playlist is still null and the
                // status is left as the caller set it.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must precede
                // the next one for NOT_FOUND to be reported.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the exception paths reach here; the successful and stale paths have already
            // returned.
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts SAVED with the filename;
     * a null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Overwrites the shared loader, which onDestroy leaves uncancelled while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // The status is set first because broadcastError copies the status field into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name; commit writes synchronously, so getStatus on
     * another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must be called first; filename and id are added
     * only when non-null, which lets receivers tell load or save errors (filename) from expand
     * errors (id).
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier load or expand.
        if ((intent != null) && ACTION_CANCEL_LOAD_EXPAND.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Asks the service to stop; onDestroy then cancels whatever is still pending or
            // running.
            stopSelf();
        }

        // The cancel intent is still passed on to be queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order; each branch sets an
        // in-progress status, then a final status and a broadcast.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // no playlist ID for loading
                }
                else
                {
                    Playlist unexpandedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); // no playlist ID for loading
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        if (unexpandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before sending, so a receiver
                            // reacting to LOADED already finds it through getCurrentPlaylist.
                            currentPlaylist = unexpandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Not cancelled and no playlist: the status left by loadPlaylist, such as
                        // STALE or NOT_FOUND, goes out with the filename so receivers can tell
                        // why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Works on whatever load or setCurrentPlaylist last stored; with nothing stored it
                // ends at once as ERROR_EXPANDING with no id.
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                String unexpandedPlaylistId = unexpandedPlaylist != null ?
                        unexpandedPlaylist.id : null;

                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
                else
                {
                    // get the details of the files to expand the playlist from
                    final int expanderFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expanderTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expanderDescriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expanderTrackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes the empty-string test, so with
                    // the flag set savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(saveAfterExpandingFilename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received by this instance stops the expand before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if ((unexpandedPlaylist != null))
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field before expanding so a cancel from the main
                            // thread or onDestroy can reach it mid-expand.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);

                            if (expander != null)
                            {
                                // The arrays are passed by position, so entry i of each array
                                // describes the same track.
                                final String[] expanderFiles =
                                        resources.getStringArray(expanderFilesResId);
                                final String[] expanderTitles =
                                        resources.getStringArray(expanderTitlesResId);
                                final String[] expanderDescriptions =
                                        resources.getStringArray(expanderDescriptionsResId);
                                final String[] expanderTrackTypes =
                                        resources.getStringArray(expanderTrackTypesResId);

                                // The expanded playlist takes its default metadata from the
                                // unexpanded one.
                                expander.defaultArtist = unexpandedPlaylist.defaultArtist;
                                expander.defaultAlbum = unexpandedPlaylist.defaultAlbum;
                                expander.defaultAlbumArtist = unexpandedPlaylist.defaultAlbumArtist;
                                expander.defaultGenre = unexpandedPlaylist.defaultGenre;

                                playlist = expander.expand(
                                                expanderFiles, expanderTitles,
                                                expanderDescriptions, expanderTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked first, so a playlist built just as
                    // a cancel arrived is discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the unexpanded playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers of EXPANDED see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving moves the persisted status on from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, saveAfterExpandingFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the playlist that load, expand or setCurrentPlaylist last stored; with
                // none, savePlaylist reports ERROR_SAVING.
                final Playlist currentPlaylist = getCurrentPlaylist();

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_LOAD_EXPAND.equals(action))
            {
                // Action is handled in onStartCommand()
            }
        }
    }
}
