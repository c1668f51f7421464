package com.mivorio.dev729177.app802314;

import android.app.PendingIntent;

/** The audio cache as its clients see it (AudioCacheService). */
public interface PlaylistLoader {
	/** Told of every status change of a cache entry. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void setProgress(String key, int percentage);

	void setStatus(String key, CacheItem.CacheState state);

	void setLocked(String key, boolean locked);

	boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

	void selectFile(String fileName);

	boolean download(String uri);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean hasEntry(String key);

	boolean isCached(String key);

	String getCachedPath(String key);
}
