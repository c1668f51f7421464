/*
 * Shows one video feed as a grid by filling in the hooks that YouTubeActivityBase declares: feed
 * address, adapter, layout sizes and analytics labels. onCreate wires a pull at the top to
 * refresh() and a pull at the bottom to loadFeed(true, true). onLoadingStarted and
 * onLoadingStopped then drive the two indicators. The reachability checker and item-binding helper
 * are static and shared by all instances. Each refresh view belongs to one instance and stays null
 * when the layout lacks it.
 */
package com.mivorio.dev729177.app802314;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube177350 extends YouTubeActivityBase {

    /**
     * Shared by every instance of this class and read only by isParentReachable.
     */
    private static MivorioActivity.ActivityState reachabilityChecker = new MivorioActivity.ActivityState();
    /**
     * Built on the first getItemBindingUtils call, then handed back to every instance of this
     * class.
     */
    private static ItemBindingUtilsImpl itemBindings = null;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Null when the layout has no bottom_swipe_container; onLoadingStopped reads its refreshing
     * flag directly.
     */
    private BottomSwipeRefreshLayout bottomSwipeRefreshLayout;

    @Override
    protected final String getFeedUrl()
    {
        return getString(R.string.Youtube177350_youtube_feed_url);
    }

    @Override
    protected final void onLoadingStopped() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // The top indicator is cleared at once, but the bottom one is handled only while it shows
        // and the list exists, since the runnable needs both.
        if (bottomSwipeRefreshLayout != null && bottomSwipeRefreshLayout.refreshing && recyclerView != null) {
            // After 350 ms the runnable hides the bottom indicator, then scrolls the list 64dp
            // down; dpToPx turns the 64dp into pixels for this activity's screen.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSwipeRefreshLayout.setRefreshing(false);
                    // Scroll down by 64dp once the bottom refresh indicator is hidden.
                    recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube177350.this, 64.0F));
                }
            }, 350);
        }
    }

    @Override
    protected final void onLoadingStarted() {
        // Only the top indicator is switched on here; nothing in this class sets the bottom one to
        // refreshing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Every item gets a 16:9 frame, passed to the adapter as text.
        return new AspectRatioFeedAdapter(this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube177350_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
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
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindings == null) {
            itemBindings = new ItemBindingUtilsImpl();
        }
        return itemBindings;
    }

    @Override
    protected int getLayoutColumns() {
        // Portrait caps the span count at 4, equal to the minimum of 4, while landscape allows up
        // to 5.
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Youtube177350_activity_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        bottomSwipeRefreshLayout = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
        if (bottomSwipeRefreshLayout != null) {
            bottomSwipeRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
                @Override
                public void onBottomRefresh() {
                    // A bottom pull calls loadFeed with both flags true instead of refresh(), and
                    // onLoadingStopped later hides this indicator.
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
    protected void setContentView()
    {
        // Sets youtube_main as the content; when it lacks swipe_container or
        // bottom_swipe_container, onCreate leaves that gesture unwired.
        setContentView(R.layout.youtube_main);
    }
}
