/*
 * Builds the provider's content URIs from one authority, so callers and RSSFeedProvider agree on
 * the paths.
 */
package com.mivorio.dev729177.app802314;

import android.net.Uri;

/** The URIs of RSSFeedProvider (authority com.mivorio.dev729177.app802314.provider.RSSFeed). */
public final class RSSFeedContract {
	public static final String AUTHORITY = "com.mivorio.dev729177.app802314.provider.RSSFeed";
	private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

	private RSSFeedContract() {
	}

	public static final class ChannelUris {
		/**
		 * Callers append ids with ContentUris, e.g. channels/7 addresses one channel row.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "channels");
	}

	public static final class EntryUris {
		/**
		 * entries/<id> names one entry, as read by the content screen and by thumbnail loading.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "entries");
		/** entrieslist/&lt;channel id&gt;: one channel's entries, newest first. */
		public static final Uri LIST_URI = Uri.withAppendedPath(BASE, "entrieslist");
	}
}
