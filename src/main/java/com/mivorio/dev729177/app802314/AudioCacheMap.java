package com.mivorio.dev729177.app802314;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index of one cache file: an entry per track URL. AudioCacheService passes maps to
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through its static registry.
 */
public class AudioCacheMap {
	/** Told when the map deletes a file itself (a replaced download). */
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean succeeded);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public PlaylistLoader.StatusListener statusListener;
	public DeleteCallback deleteCallback;
	/** The entries by URL; AudioCacheSaver writes them and AudioCacheLoader reads them. */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The map of the screen that owns the playlist (its id is the screen's class name), as the
	 * screen's cache service registered it under the index file the screens name,
	 * "<Screen>_cache.dat"; null while there is none.
	 */
	static AudioCacheMap forPlaylist(Playlist playlist) {
		if (playlist == null || playlist.id == null) {
			return null;
		}
		return AudioCacheService.findCacheMap(playlist.id.substring(playlist.id.lastIndexOf('.') + 1) + "_cache.dat");
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Takes in the other map's entries; they win over this map's. */
	public void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	public void setProgress(String key, int percentage) {
		entry(key).progress = percentage;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		entry(key).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public void setLocked(String key, boolean locked) {
		entry(key).downloaded = locked;
	}

	public boolean isInCache(String key) {
		return getItem(key).downloaded;
	}

	/** The full path of the entry's file, or "" when it has none. */
	public String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? cacheDir() + "/" + fileName : "";
	}

	public String cacheDir() {
		return new File(NetworkState.filesDir(), "audio_cache").getPath();
	}

	/** A path under cacheDir that no file has yet, named after the URL's hash, keeping its extension. */
	public String newPath(String uri) {
		String name = uri.replaceAll("[?#].*", "");
		int dot = name.lastIndexOf('.');
		String extension = dot > name.lastIndexOf('/') ? name.substring(dot) : "";
		long stamp = System.currentTimeMillis();
		File file;
		while ((file = new File(cacheDir(), Integer.toHexString(uri.hashCode()) + "_" + stamp + extension)).exists()) {
			stamp++;
		}
		return file.getPath();
	}

	/** Points the entry at the file at path; a different file it had before is deleted. */
	public void setPath(String key, String path) {
		File old = new File(getPath(key));
		entry(key).fileName = new File(path).getName();
		if (old.getPath().length() > 0 && !old.getPath().equals(path) && old.exists()) {
			boolean deleted = old.delete();
			if (deleteCallback != null) {
				deleteCallback.onDelete(key, old.getPath(), deleted);
			}
		}
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/** The entry, or CacheItem.empty() when there is none. */
	public CacheItem getItem(String key) {
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasEntry(String key) {
		return key != null && items.containsKey(key);
	}
}
