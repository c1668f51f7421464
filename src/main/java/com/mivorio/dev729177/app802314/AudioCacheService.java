/*
 * Keeps a cache map of downloaded audio items for one playlist cache file at a time, starts
 * downloads for its items, and loads, saves and merges the map files. Callers reach it through the
 * PlaylistLoader methods, through onStartCommand actions, or by binding. The work itself runs in
 * other services started by intent. Their results come back as local broadcasts, which the four
 * inner receivers turn into map updates, changes to the pending set and the active-download
 * counter, and follow-up loads or saves. Maps travel between components only through the static
 * registry keyed by file name. lastChangeTime and lastSaveTime decide whether a save is needed.
 * onCreate must run first, since every broadcast goes through broadcastManager.
 */
package com.mivorio.dev729177.app802314;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Registry of maps by cache file name, created on the first registerCacheMap call and shared
     * by every instance of the service. Save intents carry only the file name, and the map itself
     * stays here under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to, "" until a file is selected. Download and
     * cancel intents carry it, and the downloader receiver compares it with their
     * AUDIO_CACHE_FILENAME extra to see whether a result belongs to the current playlist.
     */
    private String currentFileName = "";
    /**
     * The map that all PlaylistLoader calls act on. Selecting files, loading and merging replace
     * it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    /**
     * Set on every status change reported by the map, and after a load or merge completes. It is
     * compared with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFileName. For example, a change at 1000 ms
     * after a save at 900 ms makes hasChanged true until the next SAVED.
     */
    private long lastSaveTime;
    /**
     * Keys of downloads this service started or saw reported as DOWNLOADING. The field goes back
     * to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads started by startDownload that have not yet ended. The receivers clamp it
     * at zero, and reaching zero saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name whose save is in flight, "" when idle. startSave skips a second request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight, "" when idle. loadFile skips a repeat request for it, and the
     * loader receiver reports CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFileName;
    /**
     * When non-empty, this file is loaded as soon as the current save ends, whether the save
     * succeeds, is cancelled or fails, and the name is then cleared.
     */
    private String pendingFileName = "";
    /**
     * Optional listener that receives each status change after the local STATUS_CHANGE broadcast;
     * when null, nothing is forwarded.
     */
    private PlaylistLoader.StatusListener externalStatusListener;

    /**
     * Handed to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map so that every item status change stamps lastChangeTime, which
     * makes the next saveIfChanged write the map. It also broadcasts STATUS_CHANGE with the
     * state's enum name and the item key.
     */
    private PlaylistLoader.StatusListener internalStatusListener = new PlaylistLoader.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev729177.app802314.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Does nothing for a null or empty name. A null map removes the entry for the name, and any
     * other map replaces the entry. The registry is created here on first use.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and also before anything has been registered.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Starts a save of the current map under the current file name, but only when a change is
     * newer than the last confirmed save. The download receivers call it once the active count
     * drains, and onDestroy calls it before detaching the map.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSave(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Stores a persistent flag "notfound_" plus the file name in private preferences named after
     * this class. requestMergeAndDelete reads the flag, so a missing file is not asked for again.
     * Nothing is written for a null or empty name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map. The map is registered before the saver starts, so it can
     * be found under that name. Starting a different name while a save is running overwrites
     * savingFileName, so the earlier save's result no longer matches and is ignored.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                saveIntent.putExtra("com.mivorio.dev729177.app802314.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh map (or, with merge set, the map in memory) is
     * registered and the file is loaded in the background. When LOADED arrives for the current
     * file, this runs again with merge set, and the map then registered takes in items gathered
     * meanwhile. An existing map is adopted and
     * given this service's callbacks.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(fileName);
        if (cacheMap == null) {
            // With merge false a new, empty map replaces the old one, so items of the previous
            // file are not carried over. With merge true the in-memory map is kept and registered
            // under the new name.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(deleteCallback);
            }
            this.cacheMap.statusListener = this.internalStatusListener;
            registerCacheMap(fileName, this.cacheMap);
            // Runs after registration, so a repeated call for this name finds the map in the
            // registry and takes the else branch.
            loadFile(fileName);
        } else {
            cacheMap.deleteCallback = this.deleteCallback;
            cacheMap.statusListener = this.internalStatusListener;
            // No merge happens when the registry already holds this very map, which is the case
            // when nothing replaced the entry during the load.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Returns true only for a non-empty name other than the current one that has a registered map.
     * That map becomes the current map, takes in the items of the map it replaces, and is
     * registered under the current name. The other file is then deleted, flagged as not found, and
     * dropped from the registry. For example, with current "a" and a merge result for "b", b's map
     * becomes the map for "a", and a later requestMergeAndDelete("b") is skipped.
     */
    private boolean mergeIntoCache(String fileName) {
        boolean merged = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cacheMap = findCacheMap(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteCallback = this.deleteCallback;
                    cacheMap.statusListener = this.internalStatusListener;
                    if (cacheMap != this.cacheMap && this.cacheMap != null) {
                        cacheMap.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = cacheMap;
                    // Re-registering under the current name keeps later saves and lookups of the
                    // current file pointed at the merged map.
                    registerCacheMap(this.currentFileName, cacheMap);
                }
                // The merged file is looked up in the app's private files directory. Its delete
                // result is ignored, and the not-found flag is set whether or not the file
                // existed.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                boolean exists = file.exists();
                if (exists) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean succeeded) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
                merged = true;
            }
        }

        return merged;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so text
     * set on a PROGRESS update persists until overwritten; startDownload resets it to "". On
     * Android O and later, the "audio_cache" channel is created in onCreate.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the text after the last '/', and looks for '\\' only when no '/' is present. For
     * example, "/data/x/song.mp3" gives "song.mp3", "C:\\a\\b.ogg" gives "b.ogg", a name without
     * any separator is returned unchanged, and null gives "".
     */
    private static String baseName(String path) {
        String name = "";
        if (path != null) {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0) {
                name = path.substring(pos + 1);
            } else {
                name = path;
            }
        }
        return name;
    }

    /**
     * Saves the current map under the given name, which for SAVE_CACHE with an explicit name may
     * differ from currentFileName.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Creates the set lazily. A key marked both when its download starts and again on DOWNLOADING
     * stays in the set once.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a load fails or a download
     * error comes without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the name already loading is dropped until a loader result clears
     * loadingFileName. The loader runs as a normal service, unlike the saver. A pendingFileName
     * equal to this name is cleared because it is now being loaded.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev729177.app802314.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * This and the two other setters below do nothing once onDestroy has cleared the map.
     */
    @Override
    public final void setProgress(String key, int percentage) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percentage);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setLocked(String key, boolean locked) {
        if (cacheMap != null) {
            cacheMap.setLocked(key, locked);
        }
    }

    /**
     * A pending key returns true without starting anything. Otherwise a download starts when
     * forced, when the key is not cached, or when its recorded file is gone. With no network, or
     * with no map or an empty URI, it returns false and the status is left unchanged. A cached
     * file with its file on disk is marked READY, ALREADY_IN_CACHE is broadcast, and autoplay
     * fires immediately.
     */
    @Override
    public final boolean startDownload(String uri, boolean forceAutoplay, boolean doAutoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        if (isPending(uri)) {
            success = true;
        } else {
            // Built before the checks; an empty text clears a file name left on the shared builder
            // by earlier progress updates.
            Notification notification = buildNotification().setContentText("").build();
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // The flag passed as forceAutoplay, which onStartCommand fills from the OVERWRITE
                // extra, makes an item that is already cached download again.
                if (forceAutoplay == true || !cacheMap.isInCache(uri) || !new File(cacheMap.getPath(uri)).exists()) {
                    if (NetworkState.canDownload()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                        // The cache directory is created before a new path is assigned inside it;
                        // the mkdirs result is not checked.
                        new File(cacheMap.cacheDir()).mkdirs();
                        String path = cacheMap.newPath(uri);
                        cacheMap.setPath(uri, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.TO_PATH", cacheMap.getPath(uri));
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", doAutoplay);
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) intent.putExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // The downloader is told not to overwrite, and "text/html" is listed as an
                        // unacceptable type, so an HTML page served in place of audio can be
                        // rejected.
                        intent.putExtra("com.mivorio.dev729177.app802314.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev729177.app802314.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        // The counter goes up and the service goes foreground for each download
                        // started. Each DOWNLOADED, CANCELLED or ERROR for a pending or
                        // current-playlist key brings it back down. Reaching zero saves if changed
                        // and leaves the foreground.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(intent);
                        markPending(uri);
                        success = true;
                    }
                } else {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev729177.app802314.extra.TO_PATH", cacheMap.getPath(uri));
                    broadcastManager.sendBroadcast(intent);
                    // Autoplay here needs both the flag and an intent; a cancelled PendingIntent
                    // is skipped silently.
                    if (doAutoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // the autoplay target is gone; skip it
                        }
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * False for a null key or while nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Throws on a null name because length() is called on it. Names flagged as not found and the
     * current file are skipped. Otherwise the loader is asked for the file with MERGE_AND_DELETE
     * set, and the loader receiver then calls mergeIntoCache or markNotFound.
     */
    public final void requestMergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs;
            // Check if previously marked as not found
            boolean notFound = false;
            if (fileName.length() > 0) {
                prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // Each call without the flag starts a new load, because loadingFileName is neither
            // checked nor set here.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev729177.app802314.extra.FILENAME", fileName);
                loadIntent.putExtra("com.mivorio.dev729177.app802314.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries a message and the key in FILE.
     */
    final void broadcastDeleteError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Selecting the current name does nothing. With no current name yet, the new file takes over
     * the in-memory map and keeps items gathered before any selection. Otherwise the old map is
     * registered and saved under its name before a fresh map is created for the new file. With no
     * map at all, a fresh one is made. An empty name is ignored.
     */
    @Override
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            AudioCacheMap cacheMap = this.cacheMap;
            if (cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    // already the current file
                } else if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                } else {
                    // Registering first keeps the old file's map reachable by name after
                    // this.cacheMap is replaced below.
                    registerCacheMap(this.currentFileName, this.cacheMap);
                    saveCache(this.currentFileName);
                    setCurrentFile(fileName, false);
                }
            } else {
                setCurrentFile(fileName, false);
            }
        }
    }

    /**
     * A plain download: not forced, no autoplay and no target intent.
     */
    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only a key that is QUEUED or DOWNLOADING is sent to the downloader as a cancel. The status
     * changes later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev729177.app802314.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev729177.app802314.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev729177.app802314.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, or when the key is empty or not cached. A file already
     * gone from disk is unlocked and reset to READY without a DELETED
     * broadcast. An existing file is deleted asynchronously, and DELETED or ERROR is broadcast
     * from the result.
     */
    @Override
    public final boolean deleteCachedFile(String key) {
        boolean deleting = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isInCache(key)) {
                String path = cacheMap.getPath(key);
                // A cached key with an empty path changes nothing but still returns true.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    boolean exists = file.exists();
                    if (exists) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean succeeded) {
                                if (succeeded) {
                                    // The callback reads the cacheMap field when the delete
                                    // finishes, so the update lands on whichever map is current at
                                    // that moment.
                                    cacheMap.setLocked(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setLocked(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                deleting = true;
            }
        }
        return deleting;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * The full path of a cache file name, or "" without a map.
     */
    public String getFilePath(String fileName) {
        // For example, a cache directory "/x/cache" and "list.dat" give "/x/cache/list.dat".
        if (cacheMap != null) {
            return cacheMap.cacheDir() + "/" + fileName;
        } else {
            return "";
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save; the FILENAME extra says which file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app802314.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The map exists before onCreate, but it has no status listener until onCreate attaches one.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(this.deleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything else, because every receiver and callback sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, the channel must exist before startForeground posts the download
        // notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map before the listener is attached, so
        // status changes never go to the shared instance.
        if (cacheMap == null  || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = this.internalStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev729177.app802314.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev729177.app802314.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev729177.app802314.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app802314.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration resets the guard name, so no stale save blocks the first request.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app802314.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app802314.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each action reads its own extras. SAVE_CACHE and LOAD_CACHE fall back to the current file
     * when no name is given. SAVE_CACHE with ONLY_IF_CHANGED skips the save unless hasChanged.
     * SET_ITEM does nothing. DOWNLOAD passes OVERWRITE as the forcing flag, and DELETE calls
     * deleteCachedFile. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action can be START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD or DELETE.
        String action = intent.getAction();
        // A start intent without an action would throw here, because equals is called on the
        // action.
        if (action.equals("com.mivorio.dev729177.app802314.AudioCache.action.START")) {
            // Nothing to do; the service just keeps running.
        } else if (action.equals("com.mivorio.dev729177.app802314.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev729177.app802314.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev729177.app802314.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev729177.app802314.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT");
            String uri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev729177.app802314.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each branch acts only when the result belongs to the current playlist file or its key
     * already has an entry in the current map. DOWNLOADED, CANCELLED and ERROR decrease
     * activeDownloads only for the current playlist or a pending key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.AUDIO_CACHE_FILENAME");
            boolean processingCurrentPlaylist = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev729177.app802314.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING report also marks the key pending, so later results for it are
                    // counted against activeDownloads.
                    if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev729177.app802314.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev729177.app802314.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Tested with a separate if, but the actions differ, so at most one branch of the
            // whole chain runs.
            if ("com.mivorio.dev729177.app802314.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.TO_PATH");
                        // The downloaded file is locked before the status becomes DOWNLOADED.
                        cacheMap.setLocked(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent targetIntent = intent.getParcelableExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT");
                            if (targetIntent != null) {
                                try {
                                    targetIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the autoplay target is gone; skip it
                                }
                            }
                        }
                        // Computed before the key is removed from the pending set, so the counter
                        // drops only for downloads that were counted when they started.
                        boolean update = processingCurrentPlaylist == true || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (update) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another playlist's download, the result is handed to the updater so it
                    // is recorded in that playlist's cache file, together with all of the original
                    // extras, including AUTOPLAY. If the key also has an entry here, both branches
                    // run: for example, a pending key is removed and counted down above, and the
                    // updater's later SAVED only rebroadcasts DOWNLOADED because the key is no
                    // longer pending.
                    if (!processingCurrentPlaylist) {
                        String toPath = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.TO_PATH");
                        // Record the download in the cache file of the playlist that requested it
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev729177.app802314.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev729177.app802314.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.mivorio.dev729177.app802314.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev729177.app802314.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri)) {
                        // Byte counts arrive as longs and are narrowed to int for the
                        // notification's progress bar.
                        int progress = (int) intent.getLongExtra("com.mivorio.dev729177.app802314.extra.PROGRESS_BYTES", 0);
                        int max = (int) intent.getLongExtra("com.mivorio.dev729177.app802314.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.TO_PATH");
                        String toFileName = (toPath != null) ? baseName(toPath) : "";
                        // The notification is updated in place under the same id that
                        // startForeground used.
                        Notification notification = buildNotification().setContentText(toFileName).setProgress(max, progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status becomes CANCELLED only for the current playlist or a known entry,
                    // and the counter drops only for the current playlist or a pending key. A
                    // pending key with no entry therefore only releases its count.
                    if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri) || isPending(fromUri)) {
                        if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        }
                        if (processingCurrentPlaylist == true || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri) || isPending(fromUri)) {
                        if (processingCurrentPlaylist == true || cacheMap.hasEntry(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        }
                        // A non-empty message is passed on with the key; otherwise the generic
                        // ERROR is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev729177.app802314.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev729177.app802314.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (processingCurrentPlaylist == true || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the updater's results for downloads recorded in other playlists' cache files. SAVED
     * fires autoplay if it was requested and always rebroadcasts DOWNLOADED. Each of the three
     * outcomes also releases the key's count if it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent targetIntent = intent.getParcelableExtra("com.mivorio.dev729177.app802314.extra.AUTOPLAY_INTENT");
                        if (targetIntent != null) {
                            try {
                                targetIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay target is gone; skip it
                            }
                        }
                    }
                    // Only a key still pending was counted in activeDownloads, so only such a key
                    // is removed and counted down.
                    boolean update = isPending(key) == true;
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean update = isPending(key) == true;
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean update = isPending(key) == true;
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts on loader results. A merge result never touches loadingFileName, because
     * requestMergeAndDelete does not set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // With MERGE_AND_DELETE set, the change stamp and the LOADED broadcast happen
                    // only when mergeIntoCache actually adopted the map.
                    if (intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.MERGE_AND_DELETE", false) == true) {
                        if (mergeIntoCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load counts only when it is for the current file, so a result
                        // for a file selected earlier is ignored. setCurrentFile with merge then
                        // folds items gathered during the load into the loaded map.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                // CANCELLED, FILE_NOT_FOUND and ERROR for a plain load are reported only for the
                // name being loaded, and then that name is cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                // A merge source that is missing is flagged, so requestMergeAndDelete will skip it
                // from then on.
                if (intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.MERGE_AND_DELETE", false) == true) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else  if ("com.mivorio.dev729177.app802314.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                // A failed merge load is ignored and not flagged, so a later requestMergeAndDelete
                // tries again.
                if (intent.getBooleanExtra("com.mivorio.dev729177.app802314.extra.MERGE_AND_DELETE", false) == false) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFileName count. Each outcome clears it and then starts any load
     * queued in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app802314.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                // Stamping lastSaveTime here makes hasChanged false until the next status change
                // or load.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev729177.app802314.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev729177.app802314.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev729177.app802314.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else  if ("com.mivorio.dev729177.app802314.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev729177.app802314.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
