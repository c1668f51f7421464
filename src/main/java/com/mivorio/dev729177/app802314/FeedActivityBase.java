package com.mivorio.dev729177.app802314;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the feed screens (YouTube, RSS): builds the grid from the layout and decoration hooks,
 * loads the feed on a worker thread with onLoadingStarted/onLoadingStopped around it on the UI
 * thread, and shows load errors. The layout holds the grid as {@code @android:id/list}.
 */
public abstract class FeedActivityBase extends MivorioActivity {
	/** The grid; null when the layout has none. */
	protected RecyclerView recyclerView;
	private boolean loading;

	/** 0 is a grid, anything else a plain list. */
	protected int getLayoutStyle() { return 0; }

	/** 1 puts getDecorationSize() dp of space around each item; 0 none. */
	protected int getDecorationType() { return 0; }

	protected float getDecorationSize() { return 0; }

	/** When true the column count follows the screen width over getLayoutMinSpanSize(), else getLayoutColumns(). */
	protected boolean getLayoutMatchNaturalSpanSize() { return false; }

	/** Smallest and largest item width in dp; 0 means no limit. */
	protected float getLayoutMinSpanSize() { return 0; }

	protected float getLayoutMaxSpanSize() { return 0; }

	protected int getLayoutColumns() { return 1; }

	protected int getLayoutMinSpans() { return 1; }

	/** Most columns in each orientation; 0 means no limit. */
	protected int getLayoutMaxSpansPortrait() { return 0; }

	protected int getLayoutMaxSpansLandscape() { return 0; }

	protected abstract String getFeedUrl();

	protected abstract RecyclerView.Adapter createAdapter();

	public abstract ItemBindingUtils getItemBindingUtils();

	/** Called on the UI thread when a load begins. */
	protected void onLoadingStarted() {
	}

	/** Called on the UI thread when a load ends, before onFeedLoaded. */
	protected void onLoadingStopped() {
	}

	/**
	 * Does the work of one load on a worker thread: fetches getFeedUrl() and stores what it finds.
	 * Returns null on success, else the message to show.
	 */
	protected abstract String loadInBackground(boolean loadMore);

	/** Called on the UI thread after every load, to show what is stored. */
	protected void onFeedLoaded() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recyclerView = (RecyclerView) findViewById(android.R.id.list);
		if (recyclerView != null) {
			if (getLayoutStyle() == 0) {
				recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
			} else {
				recyclerView.setLayoutManager(new LinearLayoutManager(this));
			}
			if (getDecorationType() == 1) {
				final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						getDecorationSize(), getResources().getDisplayMetrics()));
				recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
						outRect.set(space, space, space, space);
					}
				});
			}
			recyclerView.setAdapter(createAdapter());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so its loading hooks see its views.
		refresh();
	}

	private int getSpanCount() {
		Configuration config = getResources().getConfiguration();
		float width = config.screenWidthDp;
		int spans = getLayoutColumns();
		if (getLayoutMatchNaturalSpanSize() && getLayoutMinSpanSize() > 0) {
			spans = (int) (width / getLayoutMinSpanSize());
		}
		if (getLayoutMaxSpanSize() > 0) {
			spans = Math.max(spans, (int) Math.ceil(width / getLayoutMaxSpanSize()));
		}
		spans = Math.max(spans, getLayoutMinSpans());
		int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		if (maxSpans > 0) {
			spans = Math.min(spans, maxSpans);
		}
		return Math.max(1, spans);
	}

	/** Top pull: reloads the feed from its start. */
	protected void refresh() {
		load(false);
	}

	/** Runs loadInBackground on a worker thread; a call while a load runs is dropped. */
	protected final void load(final boolean loadMore) {
		if (loading) {
			return;
		}
		loading = true;
		onLoadingStarted();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String message = loadInBackground(loadMore);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (isFinishing()) {
							return;
						}
						onLoadingStopped();
						onFeedLoaded();
						if (message != null) {
							showError(message);
						}
					}
				});
			}
		}, "feed-load").start();
	}

	protected void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
