package com.mivorio.dev729177.app802314;

/**
 * Receives a live stream's SHOUTcast status for the track-info dialog. info is null when no status
 * could be read; html is then the stream URL when its status page is bad (do not ask again), else
 * null. The task does not know the track, so item is null.
 */
public interface TrackInfoChangeListener {
	void trackInfoChanged(AudioItem item, ShoutcastInfo info, String path, String html);
}
