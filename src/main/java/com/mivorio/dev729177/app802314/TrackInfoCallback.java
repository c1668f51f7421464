package com.mivorio.dev729177.app802314;

/** Receives the tags of an asset or remote file; info is null when none could be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
