package com.mivorio.dev729177.app802314;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Base of the RSS screens: loads the RSS 2.0 or Atom feed at getFeedUrl() into RSSFeedProvider
 * (RSSFeedLoader), lists the stored entries of its channel newest first through the subclass's
 * RssFeedAdapter, and opens a tapped entry in getContentActivityClass().
 */
public abstract class RSSActivityBase extends FeedActivityBase {
	/** How a tapped entry is shown. */
	public enum ContentMode {
		/** The entry's own title, date and content, in the content screen. */
		SHOW_RSS_CONTENT
	}

	private volatile Cursor loadedEntries;

	protected abstract ContentMode getContentMode();

	/** Whether list items take the height of their content; the adapter is told the same. */
	protected abstract boolean getWrapContent();

	/**
	 * The screen's theme, applied before its views are made. Public, because it overrides
	 * ContextThemeWrapper's own (hidden, public) getThemeResId, which answers the same question.
	 */
	public abstract int getThemeResId();

	/** The intent that opens this screen again; the content screen goes up to it. */
	protected abstract Intent getActivityIntent();

	protected abstract Class<?> getContentActivityClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(getThemeResId());
		super.onCreate(savedInstanceState);
		// Items of their own height stack in columns without gaps.
		if (getWrapContent() && recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			int spans = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL));
		}
	}

	@Override
	protected String loadInBackground(boolean loadMore) {
		RSSFeedLoader loader = new RSSFeedLoader(this);
		String message = loader.load(getFeedUrl());
		if (loader.channelId != -1) {
			loadedEntries = getContentResolver().query(
					ContentUris.withAppendedId(RSSFeedContract.EntryUris.LIST_URI, loader.channelId),
					null, null, null, null);
		}
		return message;
	}

	@Override
	protected void onFeedLoaded() {
		Cursor entries = loadedEntries;
		loadedEntries = null;
		if (entries != null && recyclerView != null) {
			((RssFeedAdapter) recyclerView.getAdapter()).swapCursor(entries);
		}
	}

	/** Opens the entry in the content screen. */
	void openEntry(long entryId) {
		Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, entryId);
		startActivity(new Intent(this, getContentActivityClass()).setData(entryUri)
				.putExtra(RSSClassicContentActivity.EXTRA_CONTENT_MODE, getContentMode())
				.putExtra(RSSClassicContentActivity.EXTRA_PARENT, getActivityIntent()));
	}

	@Override
	protected void onDestroy() {
		if (recyclerView != null) {
			((RssFeedAdapter) recyclerView.getAdapter()).swapCursor(null);
		}
		super.onDestroy();
	}
}
