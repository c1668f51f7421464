package com.mivorio.dev729177.app802314;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * One YouTube feed screen. Its layout, decoration and span values are fixed here, and the loading
 * hooks drive both pull layouts.
 */
public class Youtube173946 extends YouTubeActivityBase {

/**
 * Swipe to Refresh
 * <p/>
 * Pull-down layout that reloads the feed.
 */
private SwipeRefreshLayout swipeRefreshLayout;

/**
 * Swipe On Bottom to Refresh
 * <p/>
 * Bottom pull layout that loads more of the feed.
 */
private BottomSwipeRefreshLayout bottomSwipeRefreshLayout;

/**
 * Static, so one helper serves every Youtube173946 instance and outlives activity recreation; each
 * other screen class keeps its own.
 */
private static ItemBindingUtilsImpl cachedItemBindingUtils;

private static MivorioActivity.ActivityState themeChecker = new MivorioActivity.ActivityState();

@Override
protected int getLayoutStyle() { return 0; }

@Override
protected boolean isToolbarEnabled() { return true; }

@Override
protected boolean getHandleCustomWindowColor() { return true; }

@Override
protected int getDecorationType() { return 1; }

/* The size of the item decoration for the RecyclerView. */
@Override
protected float getDecorationSize() { return 4f; }

/* Define if the span size should depend on the natural size of the items. */
@Override
protected boolean getLayoutMatchNaturalSpanSize() { return true; }

/* Define a minimum and maximum span size. */
@Override
protected float getLayoutMinSpanSize() { return 180f; }
@Override
protected float getLayoutMaxSpanSize() { return 0f; }

@Override
protected int getLayoutColumns() { return 4; }
/* Define a minimum number of columns. */
@Override
protected int getLayoutMinSpans() { return 4; }
@Override
protected int getLayoutMaxSpansPortrait() { return 4; }
@Override
protected int getLayoutMaxSpansLandscape() { return 5; }

/* The activity title to use when sending analytics data */
@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Youtube173946_activity_title);
}

/* The activity type to use when sending analytics data */
@Override
protected String getActivityTypeForAnalytics() { return "YouTube"; }

/* Lazily created item binding helper, shared by all instances. */
@Override
public ItemBindingUtils getItemBindingUtils() {
    // Created on the first call only; later calls return the same object.
    if (cachedItemBindingUtils == null) {
        cachedItemBindingUtils = new ItemBindingUtilsImpl();
    }
    return cachedItemBindingUtils;
}

@Override
protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

/* Override to indicate if the Activity is a detail activity */
@Override
protected boolean isDetailActivity() { return false; }

/**
 * Final, so a subclass cannot point this screen at a different feed string.
 */
@Override
protected final String getFeedUrl() { return getString(R.string.Youtube173946_youtube_feed_url); }

@Override
protected RecyclerView.Adapter createAdapter() {
    return new AspectRatioFeedAdapter(this, "16:9");
}

@Override
protected void setContentView() {
    setContentView(R.layout.youtube_main);
}

/**
 * Only the top spinner is switched on here; the bottom spinner is left to its own gesture.
 */
@Override
protected final void onLoadingStarted() {
    if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setRefreshing(true);
    }
}

@Override
protected final void onLoadingStopped() {
    if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setRefreshing(false);
    }
    // Runs only when both views exist and bottomSwipeRefreshLayout.refreshing is true; otherwise the bottom
    // spinner is not touched here.
    if (bottomSwipeRefreshLayout != null && bottomSwipeRefreshLayout.refreshing && recyclerView != null) {
        // After a short delay, end the bottom refresh and scroll the list down by 64dp.
        recyclerView.postDelayed(new Runnable() {
            // Runs on the UI thread 350 ms after loading stops, and reads the fields at that
            // moment rather than when it was posted.
            @Override public void run() {
                bottomSwipeRefreshLayout.setRefreshing(false);
                recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube173946.this, 64.0F));
            }
        }, 350);
    }
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Youtube173946_activity_title);

    // Either lookup may return null when the layout lacks the id; the null checks here and in the
    // loading hooks then leave that gesture unwired.
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refresh();
            }
        });
    }

    bottomSwipeRefreshLayout = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
    if (bottomSwipeRefreshLayout != null) {
        bottomSwipeRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
            @Override public void onBottomRefresh() {
                // The bottom pull goes through loadFeed rather than refresh, so it is handled
                // apart from the top pull.
                loadFeed(true, true);
            }
        });
    }

}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
}

@Override
protected void onResume() {
    super.onResume();
}

@Override
protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
}

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
}

}
