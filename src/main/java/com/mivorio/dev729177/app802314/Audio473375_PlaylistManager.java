/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a stored playlist through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is within the requested age; the
 * result goes into the static currentPlaylist. An EXPAND builds a new playlist from that current
 * one plus four string-array resources, and may then save it. A SAVE writes currentPlaylist to a
 * file. Progress is kept both in the status field and in private SharedPreferences, so the static
 * query methods can read it without a service instance, and a CANCEL is caught in onStartCommand
 * on the main thread so it can flag whatever loader or expander is busy.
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

public class Audio473375_PlaylistManager extends IntentService {
   /**
    * Prefix for every action and broadcast name below and, without its trailing dot, for the
    * preferences file name; extras use the separate EXTRA_PREFIX, which carries no class number.
    */
   private static final String ACTION_BASE = "com.mivorio.dev729177.app802314.Audio473375.PlaylistManager.";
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
    * Drops the final character, the trailing dot, so the file is named
    * "com.mivorio.dev729177.app802314.Audio473375.PlaylistManager".
    */
   private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
   private static final String PREFS_STATUS = "STATUS";

   private LocalBroadcastManager broadcastManager;

   /**
    * Static so it outlives each service instance: LOAD and EXPAND replace it, EXPAND and SAVE read
    * it as their input, and other classes reach it through the accessors below.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
    * nothing here sets it back to false, so it stays true for the rest of this instance.
    */
   private volatile boolean cancelled;
   /**
    * The loader currently in use; loadPlaylist and savePlaylist each replace it, and
    * onStartCommand and onDestroy reach into it to cancel.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;

   public static String getActionPrefix() {
      return ACTION_BASE;
   }

   /**
    * Reads the persisted status, so it reflects the last setStatus call by any instance, even one
    * already destroyed.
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
    * Falls back to UNKNOWN when nothing was stored yet; the stored string is only written by
    * setStatus from status.name(), so valueOf maps it back to the same constant.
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
    * A max age of 0 makes loadPlaylist skip the age check, so the stored playlist is accepted
    * however old it is; an intent without this extra gets 24 hours instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio473375_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE, 0L); // Never expires
      return intent;
   }

   public Audio473375_PlaylistManager() {
      super("Audio473375_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set before any intent is handled, because every result and error path sends through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader that is saving is left alone so the write can finish; a running or pending load is
    * only marked with a CANCELLED reason, while a busy expander is cancelled either way.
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
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    * earlier intent is still being handled on the worker thread; super still queues the CANCEL,
    * and onHandleIntent then does nothing with it.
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
    * Handles queued intents one at a time on the worker thread; each branch writes a status first
    * and then sends one result broadcast, since the broadcasts read that status.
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
            // A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, TWENTY_FOUR_HOURS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               // Returns null on cancel, loader failure, a too-old file, a missing file or an I/O
               // error; only the last three change the status.
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Checked after the load because a CANCEL can arrive on the main thread while
               // loadPlaylist is busy; any of the three flags counts, and a cancel wins even over
               // a playlist that did load.
               if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     bcastIntent = new Intent();
                     bcastIntent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                     // gets this playlist.
                     currentPlaylist = playlist;
                     bcastIntent.putExtra(EXTRA_FILENAME, filename);
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(bcastIntent);
                  }
               } else {
                  bcastIntent = new Intent();
                  bcastIntent.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why, e.g. STALE for a file older than maxAge or
                  // NOT_FOUND; after a loader failure it is still LOADING, as loadPlaylist leaves
                  // it unchanged.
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
               // Each id defaults to 0 and must name a string-array resource for getStringArray;
               // the four arrays are handed to expand in this order.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, so saveAfterExpanding can be true with no name;
               // savePlaylist then reports ERROR_SAVING instead of writing.
               final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, plIn.id);
               } else if (plIn != null) {
                  final Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander starts from the current playlist's id and name, and its
                     // description, image URL, artist and album are copied over before expand
                     // runs.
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

               // Checked before the result because a CANCEL from onStartCommand can interrupt
               // expand; a cancelled expander is reported even if a playlist was built.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told with the input playlist plIn, before currentPlaylist is
                  // replaced by the expanded one.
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
                     // Runs on the same worker thread after the EXPANDED broadcast, so the status
                     // moves on to SAVING and then SAVED or ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            } else {
               // No current playlist to expand, so the error broadcast carries neither a filename
               // nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            final Playlist plIn = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves currentPlaylist as it is at this moment; a null playlist or empty filename
            // ends in ERROR_SAVING inside savePlaylist.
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
            // Time is taken before the read. Example: a timestamp 3,600,000 ms before now with
            // maxAge 86,400,000 gives age 3,600,000, in range, so FRESH; a timestamp later than
            // now gives a negative age, which is STALE unless maxAge is 0 or less.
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
            // Only reached for a fresh playlist; AudioService is notified here, before
            // onHandleIntent checks whether the load was cancelled.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            // This catch comes before the one for IOException, its superclass, so a missing file
            // is told apart as NOT_FOUND rather than ERROR_LOADING.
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
         // The new loader wraps the playlist to write and becomes playlistStore, so while status
         // is SAVING onDestroy leaves it running.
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
    * Keeps the field for this instance's own checks and broadcasts and the preference for the
    * static readers; commit writes synchronously, so readStatus sees the new value once this
    * returns.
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
    * Sends whatever status is current, so callers set the error status first; filename and
    * playlist id are added only when non-null.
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
