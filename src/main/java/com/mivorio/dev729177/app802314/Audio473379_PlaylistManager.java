/*
 * Takes playlist load, expand and save requests through an IntentService, handles them one by one
 * on its worker thread, and sends each result as a local broadcast. LOAD reads a stored playlist
 * with Playlist.PlaylistLoader, accepts it only when its timestamp lies within the requested age,
 * and places it in the static currentPlaylist. EXPAND builds a new playlist from that current one
 * and four string-array resources, with an optional save afterwards. SAVE writes currentPlaylist
 * to a named file. The status lives both in a field and in private SharedPreferences, so static
 * helpers can query it without an instance, and CANCEL is intercepted in onStartCommand on the
 * main thread to flag the busy loader or expander.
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

public class Audio473379_PlaylistManager extends IntentService {
   /**
    * Base of all action and broadcast names here, and, minus its last dot, of the preferences file
    * name; extras use EXTRA_PREFIX instead, which has no class number in it.
    */
   private static final String ACTION_BASE = "com.mivorio.dev729177.app802314.Audio473379.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.mivorio.dev729177.app802314.PlaylistManager.";

   private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

   private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

   private static final String BCAST_PREFIX = "broadcast.";
   private static final String ACTION_BCAST_PLAYLIST_LOADED = ACTION_BASE + BCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String ACTION_BCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String ACTION_BCAST_PLAYLIST_EXPANDED = ACTION_BASE + BCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String ACTION_BCAST_PLAYLIST_SAVED = ACTION_BASE + BCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String ACTION_BCAST_ERROR = ACTION_BASE + BCAST_PREFIX + "ERROR";

   /**
    * Cuts off the trailing dot, giving the file name
    * "com.mivorio.dev729177.app802314.Audio473379.PlaylistManager".
    */
   private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
   private static final String PREFS_STATUS = "STATUS";

   private LocalBroadcastManager broadcastManager;

   /**
    * Static so it survives between service instances: LOAD and EXPAND overwrite it, EXPAND and
    * SAVE take it as input, and other classes use the accessors below.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile since the worker thread writes it in onHandleIntent and onDestroy reads it on the
    * main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Written by onStartCommand on the main thread, read by onHandleIntent on the worker thread; it
    * is never cleared here, so once set it holds for the rest of this instance.
    */
   private volatile boolean cancelled;
   /**
    * The loader now in use; loadPlaylist and savePlaylist each install a new one, and
    * onStartCommand and onDestroy use it to cancel.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;

   public static String getActionPrefix() {
      return ACTION_BASE;
   }

   /**
    * Goes through the persisted status, so it shows the last setStatus call by any instance,
    * including one already destroyed.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * UNKNOWN when nothing has been stored yet; setStatus is the only writer and stores
    * status.name(), so valueOf turns it back into the same constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      SharedPreferences prefs;
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      if ((prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null && prefs.contains(PREFS_STATUS)) {
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A max age of 0 makes loadPlaylist skip the age test and accept the playlist at any age;
    * without this extra the default would be 24 hours.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio473379_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE, 0L); // Never expires
      return intent;
   }

   public Audio473379_PlaylistManager() {
      super("Audio473379_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Needed before any intent is handled, because every result and error path sends through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader that is saving is not touched, so the write completes; a running or pending load
    * only gets a CANCELLED reason, and a busy expander is cancelled either way.
    */
   @Override
   public void onDestroy() {
      if (status != PlaylistStatus.SAVING) {
         if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
         }
      }
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Runs on the main thread ahead of the queue, so a CANCEL reaches a load or expand already
    * running on the worker thread; super still queues the CANCEL, which onHandleIntent then
    * ignores.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startid) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistStore != null) {
               playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startid);
   }

   /**
    * Processes one queued intent at a time on the worker thread; every branch sets the status
    * before broadcasting, since the broadcasts read that status.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      Intent bcastIntent;
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, 24 * 60 * 60 * 1000 = 86,400,000 ms is used.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, TWENTY_FOUR_HOURS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               // Null comes back on cancel, loader failure, a too-old file, a missing file or an
               // I/O error; only the last three update the status.
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Tested after the load because a CANCEL may arrive on the main thread during it;
               // any one of the three flags is enough, and a cancel beats even a successful load.
               if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     bcastIntent = new Intent();
                     bcastIntent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before broadcasting so a receiver calling getCurrentPlaylist already
                     // gets the loaded playlist.
                     currentPlaylist = playlist;
                     bcastIntent.putExtra(EXTRA_FILENAME, filename);
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(bcastIntent);
                  }
               } else {
                  bcastIntent = new Intent();
                  bcastIntent.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status gives the reason, e.g. STALE when older than maxAge, or NOT_FOUND;
                  // after a loader failure it still reads LOADING because loadPlaylist leaves it
                  // as it was.
                  bcastIntent.putExtra(EXTRA_STATUS, status.name());
                  bcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(bcastIntent);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist plIn = currentPlaylist;
            if (plIn != null) {
               final String id = plIn.id;
               // Each id defaults to 0 and has to name a string-array resource for getStringArray;
               // the four arrays reach expand in this order.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename gets past this test, so saving can be requested with no name;
               // savePlaylist then ends in ERROR_SAVING without writing.
               final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plIn.id);
               } else if (plIn != null) {
                  final Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander takes the current playlist's id and name, then its
                     // description, image URL, artist and album are set before expand runs.
                     playlistExpander = new Playlist.PlaylistExpander(plIn.id, plIn.name);
                     if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descrsResId);
                        final String[] trackTypes = resources.getStringArray(typesResId);
                        playlistExpander.description = plIn.description;
                        playlistExpander.imageUrl = plIn.imageUrl;
                        playlistExpander.artist = plIn.artist;
                        playlistExpander.album = plIn.album;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Tested first because a CANCEL from onStartCommand can cut expand short; a
               // cancelled expander is reported even when a playlist was produced.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the input playlist plIn, before currentPlaylist is
                  // swapped for the expanded one.
                  AudioService.onPlaylistExpanded(plIn);

                  if (playlist != null) {
                     bcastIntent = new Intent();
                     bcastIntent.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(bcastIntent);
                  }
                  if (saveAfterExpanding) {
                     // Runs after the EXPANDED broadcast on the same worker thread, moving the
                     // status on to SAVING and then SAVED or ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            } else {
               // Nothing to expand, so the error broadcast has neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            final Playlist plIn = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves currentPlaylist as it stands now; with no playlist or an empty filename,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(plIn, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
         }
      }
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      playlistStore = new Playlist.PlaylistLoader();
      if (playlistStore != null) {
         try {
            // The clock is read before loading. Example: a timestamp 3,600,000 ms old with maxAge
            // 86,400,000 gives age 3,600,000, accepted as FRESH; a timestamp in the future yields
            // a negative age, treated as STALE unless maxAge is 0 or less.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
               return null;
            }
            long age = now - playlistStore.timestamp;
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
               playlist = playlistStore.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
            } else {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            // Reached only for a fresh playlist; AudioService hears of it here, before
            // onHandleIntent looks at the cancel flags.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            // This catch sits before the IOException one, its superclass, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // The loader built around the playlist becomes playlistStore, so while status is SAVING
         // onDestroy does not mark it cancelled.
         playlistStore = new Playlist.PlaylistLoader(playlist);
         if (playlistStore != null) {
            try {
               playlistStore.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * The field serves this instance's checks and broadcasts, the preference serves the static
    * readers; commit writes synchronously, so readStatus sees the value as soon as this returns.
    */
   private void setStatus(PlaylistStatus status) {
      SharedPreferences prefs;
      this.status = status;
      if ((prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Carries the status at the moment of the call, which is why callers set the error status
    * first; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent bcastIntent;
      bcastIntent = new Intent();
      bcastIntent.setAction(ACTION_BCAST_ERROR);
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         bcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(bcastIntent);
   }

}
