/*
 * Shows one YouTube feed as a grid of 16:9 items, with YouTubeActivityBase doing the loading and
 * layout and this class supplying the feed URL, titles, adapter and grid sizes through overrides.
 * A top pull calls refresh(), a bottom pull calls loadFeed(true, true), and onLoadingStarted and
 * onLoadingStopped switch the two swipe indicators. Either indicator field stays null if the
 * layout lacks its view, so each use is guarded.
 */
package com.mivorio.dev729177.app802314;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube177344 extends YouTubeActivityBase
{
    /**
     * Static, so one helper is shared by all instances of this activity; getItemBindingUtils
     * creates it lazily.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;
    private static MivorioActivity.ActivityState materialChecker = new MivorioActivity.ActivityState();

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null when the layout has no bottom_swipe_container; the runnable posted in onLoadingStopped
     * reads this field at run time, not at posting time.
     */
    private BottomSwipeRefreshLayout bottomSwipeRefreshLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Youtube177344_activity_title);

        // findViewById gives null for an id missing from the content view, which is why the
        // listener is attached only after the check.
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }

        bottomSwipeRefreshLayout = findViewById(R.id.bottom_swipe_container);
        if (bottomSwipeRefreshLayout != null) {
            bottomSwipeRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener(){
                @Override
                public void onBottomRefresh() {
                    // A bottom pull loads through loadFeed with both flags true, unlike the top
                    // pull, which calls refresh().
                    loadFeed(true, true);
                }
            });
        }
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube177344_youtube_feed_url);
    }

    /**
     * The top indicator is cleared every time, and the bottom one only while its refreshing flag
     * is still set.
     */
    @Override
    protected final void onLoadingStopped()  {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        // after a bottom pull, hide the indicator and scroll a little to reveal the newly loaded items
        if (bottomSwipeRefreshLayout != null && bottomSwipeRefreshLayout.refreshing && recyclerView != null) {
            // Posting to the RecyclerView delays the hide and scroll by 350 ms instead of doing
            // them at once.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSwipeRefreshLayout.setRefreshing(false);
                    recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube177344.this, 64.0F));
                }
            }, 350);
        }
    }

    @Override
    protected final void onLoadingStarted() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Only the first call creates the helper; after that every instance of this class gets the
        // same object.
        if (itemBindingUtils == null)
            itemBindingUtils = new ItemBindingUtilsImpl();
        return itemBindingUtils;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube177344_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        return (materialChecker.isReachable(this, "material") );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    /**
     * The minimum of 4 spans matches the portrait maximum of 4, so portrait has no range, while
     * landscape may use 4 or 5.
     */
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
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The "16:9" argument fixes the item ratio; another shape needs a different string here.
        return new AspectRatioFeedAdapter(this, "16:9");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

}
