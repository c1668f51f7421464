/*
 * Shows a YouTube feed in the base YouTube activity, supplying fixed layout numbers, a 16:9
 * adapter, and a feed URL and titles read from resources. onCreate wires two pull gestures: a pull
 * from the top calls refresh(), and a pull at the bottom calls loadFeed(true, true). The loading
 * callbacks drive the indicators: onLoadingStarted shows the top spinner, and onLoadingStopped
 * hides it and clears the bottom one 350 ms later along with a short scroll. The item binding
 * helper and the reachability checker are static, so every instance of this class shares them.
 */
package com.mivorio.dev729177.app802314;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube173949 extends com.mivorio.dev729177.app802314.YouTubeActivityBase {

	/**
	 * Set in onCreate from the layout; it stays null when the layout has no swipe_container view,
	 * so every use checks it first.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	private BottomSwipeRefreshLayout bottomSwipeRefreshLayout;
	/**
	 * Static and created lazily by getItemBindingUtils, so after the first call every instance of
	 * this class gets back the same object.
	 */
	private static ItemBindingUtilsImpl itemBindings = null;
	private static MivorioActivity.ActivityState reachabilityChecker = new MivorioActivity.ActivityState();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev729177.app802314.R.array.activity_000_classes);
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	/**
	 * The span-size and span-count overrides below are fixed numbers for the base class's list
	 * layout: at least 4 spans, at most 4 in portrait and 5 in landscape.
	 */
	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected float getDecorationSize() {
		return 4;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindings == null) {
			itemBindings = new ItemBindingUtilsImpl();
		}
		return itemBindings;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
        return new AspectRatioFeedAdapter(this, "16:9");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev729177.app802314.R.string.Youtube173949_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.mivorio.dev729177.app802314.R.string.Youtube173949_activity_title);

        // findViewById yields null when the current layout lacks the id, so each listener is
        // attached only if its view exists; a layout without the bottom container simply has no
        // bottom-pull gesture.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(com.mivorio.dev729177.app802314.R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        bottomSwipeRefreshLayout = (BottomSwipeRefreshLayout) findViewById(com.mivorio.dev729177.app802314.R.id.bottom_swipe_container);
        if (bottomSwipeRefreshLayout != null) {
            bottomSwipeRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                @Override
                public void onBottomRefresh() {
                    loadFeed(true, true);
                }
            });
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev729177.app802314.R.layout.youtube_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.mivorio.dev729177.app802314.R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected final void onLoadingStopped() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The bottom reset runs only when that layout reports it is refreshing and the list
        // exists, because the delayed task needs recyclerView both to post on and to scroll.
        if (bottomSwipeRefreshLayout != null && bottomSwipeRefreshLayout.refreshing) {
            if (recyclerView != null) {
                // Posting with a 350 ms delay runs the reset later on the UI thread instead of
                // now; the task hides the bottom indicator and then scrolls the list down by 64
                // dp, converted to pixels through DisplayUtils for this activity.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSwipeRefreshLayout.setRefreshing(false);
                        recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube173949.this, 64));
                    }
                }, 350);
            }
        }
    }

    @Override
    protected final void onLoadingStarted() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected final String getFeedUrl() {
        return getString(com.mivorio.dev729177.app802314.R.string.Youtube173949_youtube_feed_url);
    }

}
