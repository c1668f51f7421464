package com.mivorio.dev729177.app802314;

/** What AudioCacheService keeps per track URL: the cached file, the kept flag and the state. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	/** The cached file's name in the cache folder (AudioCacheService.getFilePath gives its path). */
	public String fileName = "";
	/** Set on a finished download: the entry is kept (AudioCacheService.setLocked). */
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** The saved progress in percent; 0 when the track restarts. */
	public int progress;

	/** The shared item given when there is no entry. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
