package com.mivorio.dev729177.app802314;

/**
 * The status of a live stream's SHOUTcast server, from its /7.html line. empty() stands for "no
 * status could be read"; callers compare it with ==.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	/** The stream status: 0 while the server has no source (offline). */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;
	private final String songTitle;

	ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The current song, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
