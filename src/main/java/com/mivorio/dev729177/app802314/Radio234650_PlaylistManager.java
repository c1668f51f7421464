/*
 * Runs playlist jobs in an IntentService. LOAD reads a playlist file through PlaylistLoader,
 * EXPAND rebuilds the current playlist from string-array resources through PlaylistExpander, and
 * SAVE writes the current playlist to a file. Jobs run one at a time in onHandleIntent on the
 * worker thread, while onStartCommand acts on CANCEL at once on the main thread, which is why the
 * shared fields are volatile. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, and readStatus and the is* helpers read it back. Results go out as local
 * broadcasts, and the resulting playlist is held in the static currentPlaylist that EXPAND and
 * SAVE read.
 */
package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev729177.app802314.Playlist.PlaylistExpander;
import com.mivorio.dev729177.app802314.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio234650_PlaylistManager extends IntentService {
	/**
	 * Shared by the action strings and, through BROADCAST_PREFIX, by every outgoing broadcast
	 * action.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev729177.app802314.Radio234650.PlaylistManager.";

	// Actions handled by this service
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

	// Extras of incoming intents
	private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; a value of 0 or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only by EXPAND, which then saves the expanded playlist to EXTRA_FILENAME after
	 * broadcasting it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app802314.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the four string arrays passed to PlaylistExpander.expand; each defaults to 0
	 * when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extra for outgoing broadcasts
	private static final String EXTRA_STATUS = "com.mivorio.dev729177.app802314.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app802314.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Every failure path sends this action, with the status name in EXTRA_STATUS so receivers can
	 * tell which step failed.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Preferences
	private static final String PREFS_NAME = "com.mivorio.dev729177.app802314.Radio234650.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so volatile
	 * makes the write visible without locking.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest loader and expander are kept so that a CANCEL or onDestroy can signal whichever
	 * job is running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	// Singleton playlist
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	public Radio234650_PlaylistManager() {
		super("Radio234650_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist from file
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 means a playlist loaded through this intent is never rejected as
		// stale.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio234650_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the load was cancelled, failed, was stale, was missing or
	 * hit an I/O error; cancelled and failed loads leave status at LOADING, and the other cases
	 * record their own status for the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long expiryInterval) {
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			long playlistAge = now - loader.timestamp;
			if (expiryInterval > 0) {
				// A negative age means the stored timestamp lies in the future, and it is treated
				// like an expired one. Example: with the one-day default of 86,400,000 ms, a file
				// stamped 172,800,000 ms ago becomes STALE and null is returned before the
				// playlist is built.
				if (playlistAge < 0 || playlistAge > expiryInterval) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist here, before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is not marked cancelled
		// and the save can finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Load a playlist from file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is 24 * 3600 * 1000 = 86,400,000 ms, one day;
				// createLoadIntent sets 0, which turns the check off.
				final long expiryInterval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (24 * 3600 * 1000));
				// An empty or missing filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, expiryInterval);
					// Checked after the load so that a CANCEL arriving mid-load overrides whatever
					// status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed load
								// keeps the previous playlist for EXPAND and SAVE.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist lets the receiver tell a stale file
							// from a missing one or a failed read.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Expand previously loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it fails at once with ERROR_EXPANDING.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					String[] files;
					String[] titles;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty-string filename skips the save; a null filename still requests
					// it, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A CANCEL received before expansion starts stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata that the expander's constructor does not take is copied
								// across, so the rebuilt playlist keeps its author, image,
								// category, link and add mode.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								expander.linkUrl = playlist.linkUrl;
								expander.addMode = playlist.addMode;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

							}
						}
					}
					// The expander's own flag decides the outcome, since onStartCommand or
					// onDestroy can cancel it while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Swapped before the broadcast, so a receiver that calls
								// getCurrentPlaylist already sees the expanded playlist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Save loaded / expanded playlist to file
				setStatus(PlaylistStatus.SAVING);
				// Because jobs run in order, a SAVE queued after a LOAD or EXPAND writes that
				// job's result.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by SAVE and EXPAND. A missing playlist or empty filename fails with ERROR_SAVING;
	 * otherwise a PlaylistLoader wrapping the playlist writes it, and SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy sees it; with status SAVING, onDestroy leaves
			// it uncancelled.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would reach it only after the running job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		// CANCEL is still queued like any other intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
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
	 * EXPANDING counts as loading, so callers waiting for a load also wait through expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
