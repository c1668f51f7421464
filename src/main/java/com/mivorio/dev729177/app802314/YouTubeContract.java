package com.mivorio.dev729177.app802314;

import android.net.Uri;

/** Addresses and columns of YouTubeProvider: the feeds (channels) and the videos stored for each. */
public final class YouTubeContract {
	public static final String AUTHORITY = "com.mivorio.dev729177.app802314.provider.YouTube";

	private YouTubeContract() {
	}

	/** One row per feed address; its _id is the channel id that the feed's videos carry. */
	public static final class Channels {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
		public static final String URL = "url";

		private Channels() {
		}
	}

	/** One row per video of a feed, written by YouTubeLoader. */
	public static final class Videos {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
		public static final String CHANNEL_ID = "channel_id";
		public static final String VIDEO_ID = "video_id";
		public static final String TITLE = "title";
		public static final String PUBDATE = "pubdate";
		public static final String THUMB = "thumb";

		private Videos() {
		}
	}
}
