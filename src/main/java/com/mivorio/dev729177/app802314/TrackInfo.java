package com.mivorio.dev729177.app802314;

/** Tags of an asset or remote file, as the track-info dialog shows them. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
