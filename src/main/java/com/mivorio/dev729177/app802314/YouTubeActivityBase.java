package com.mivorio.dev729177.app802314;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of the YouTube screens: loads the feed named by getFeedUrl() through YouTubeLoader (search,
 * playlist items or a channel's uploads, by the feed's path) and shows the videos it stored.
 */
public abstract class YouTubeActivityBase extends FeedActivityBase {
	private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

	/** Loads the feed in the background; loadMore continues from the last page instead of the start. */
	protected void loadFeed(boolean loadMore, boolean userInitiated) {
		load(loadMore);
	}

	@Override
	protected String loadInBackground(boolean loadMore) {
		Uri feed = Uri.parse(getFeedUrl());
		ContentResolver resolver = getContentResolver();
		long channelId = getChannelId(resolver, getFeedUrl());
		YouTubeLoader loader = new YouTubeLoader(getApplicationContext());
		boolean loaded;
		switch (String.valueOf(feed.getLastPathSegment())) {
		case "playlistItems":
			loaded = loader.loadPlaylistItems(feed, channelId, resolver, loadMore);
			break;
		case "channels":
			loaded = loader.loadUploadsFromChannel(feed, channelId, resolver, loadMore);
			break;
		default:
			loaded = loader.loadSearchResults(feed, channelId, resolver, loadMore);
		}
		return loaded ? null : loader.errorMessage;
	}

	/** The local channel id of a feed address, made on first use. */
	private static long getChannelId(ContentResolver resolver, String feedUrl) {
		try (Cursor cursor = resolver.query(YouTubeContract.Channels.CONTENT_URI, new String[] {"_id"},
				YouTubeContract.Channels.URL + "=?", new String[] {feedUrl}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		}
		ContentValues values = new ContentValues();
		values.put(YouTubeContract.Channels.URL, feedUrl);
		return ContentUris.parseId(resolver.insert(YouTubeContract.Channels.CONTENT_URI, values));
	}

	@Override
	protected void onFeedLoaded() {
		if (recyclerView != null) {
			Cursor cursor = getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, null,
					YouTubeContract.Videos.CHANNEL_ID + "=?",
					new String[] {String.valueOf(getChannelId(getContentResolver(), getFeedUrl()))},
					YouTubeContract.Videos.PUBDATE + " DESC");
			((AspectRatioFeedAdapter) recyclerView.getAdapter()).swapCursor(cursor);
		}
	}

	/** Opens a video with whatever handles its YouTube watch address. */
	void openVideo(String videoId) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH_URL + videoId)));
	}
}
