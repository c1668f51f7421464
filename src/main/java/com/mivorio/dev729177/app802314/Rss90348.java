/*
 * Configures one RSS feed screen on top of RSSActivityBase. Each override hands the base class
 * either a fixed setting, such as grid columns, span limits and decoration, or a resource for this
 * screen's feed URL, title and theme. onLoadingStarted and onLoadingStopped mirror loading in the
 * swipe-refresh spinner, and a pull-to-refresh calls back into refresh. Items open in
 * RSSClassicContentActivity.
 */
package com.mivorio.dev729177.app802314;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss90348 extends RSSActivityBase {

    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();
    private static RssItemBindingUtils itemBindingUtilsCache;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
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
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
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
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * getContentMode returns this field, so the mode the base class gets follows whatever the
     * field holds.
     */
    RSSActivityBase.ContentMode contentMode = RSSActivityBase.ContentMode.SHOW_RSS_CONTENT;
    @Override
    protected final RSSActivityBase.ContentMode getContentMode() {
        return contentMode;
    }
    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss90348_rss_feed_url);
    }
    /**
     * Read both by getWrapContent and by createAdapter, so the base class and the adapter get the
     * same value.
     */
    private boolean wrapContent = true;
    @Override
    protected final boolean getWrapContent() {
        return wrapContent;
    }
    @Override
    protected final String getActivityTypeForAnalytics() {
        return "RSS";
    }
    @Override
    protected final String getActivityTitleForAnalytics() {
        return getString(R.string.Rss90348_activity_title);
    }
    @Override
    public final int getThemeResId() {
        return R.style.ActivityTheme_Rss90348;
    }
    @Override
    protected boolean isParentReachable() {
        // The checker is a static field, so every instance of this screen shares it.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected final Intent getActivityIntent() {
        return AppConfig.createIntent(this, Rss90348.class);
    }
    @Override
    protected final Class<?> getContentActivityClass() {
        return RSSClassicContentActivity.class;
    }
    @Override
    protected final void onLoadingStarted() {
        // Both loading hooks do nothing when the layout has no swipe_container view.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
    }
    @Override
    protected final void onLoadingStopped() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }
    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and kept in a static field, so every instance of this screen
        // shares one binding helper.
        if (itemBindingUtilsCache == null)
            itemBindingUtilsCache = new RssItemBindingUtils();
        return itemBindingUtilsCache;
    }
    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity itself fills the first three arguments, and wrapContent is the same flag
        // getWrapContent reports.
        return new RssFeedAdapter(this, this, this, wrapContent, "16:9");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss90348_activity_title);
        // findViewById returns null if the layout lacks this view; refresh is then never wired,
        // and the loading hooks skip the spinner.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    Rss90348.this.refresh();
                }
            });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        // The base implementation's return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

}
