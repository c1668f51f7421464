/*
 * Hosts a WebView screen that loads either a bundled asset page named by an intent extra, a
 * restored saved state, or a URL from a string resource, and then decides where each link goes.
 * WebViewUrlClient checks every navigation and either hands the URI to another app through an
 * intent or lets the WebView load it. It records lastUrl so that a landing on about:blank can
 * retry or reload the previous target. GeoChromeClient answers page geolocation prompts, keeping
 * the callback and origin in activity fields until onRequestPermissionsResult delivers the
 * runtime-permission outcome. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and the refresh menu item's action view is expanded and collapsed to follow page loading.
 */
package com.mivorio.dev729177.app802314;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html122546 extends MivorioActivity
{
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Static, so one ActivityState instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Assigned in onCreate, so any member that dereferences it without a null check relies on
     * onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so each use checks it before animating.
     */
    MenuItem refreshItem;
    int cachedConfig = -1;
    private int savedState = -1;
    /**
     * When true, links that no earlier branch of handleUrl claims go to the external-browser
     * branch. When false, sms and smsto links are launched externally and other links load inside
     * the WebView.
     */
    private boolean useExternalHandler = true;
    private boolean pageLoading = false;
    /**
     * While false, onCreate skips setGeolocationEnabled and GeoChromeClient denies every
     * geolocation prompt straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together by GeoChromeClient while a permission request or rationale dialog is pending.
     * onRequestPermissionsResult answers only when both are non-null, then clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested as a pair with request code 1, the code that onRequestPermissionsResult checks
     * for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. It
     * does nothing when webView is null, and any lookup or invocation failure is swallowed, so a
     * missing method is a silent no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // do nothing
            }
        }
    }

    /** Starts the loading indicator on the refresh menu item. */
    protected final void startRefreshAnimation() {
        // onCreateOptionsMenu calls this again when a load is already in progress, because
        // onPageStarted can fire before the menu item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html122546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // -1 marks the config as not yet loaded, so AppConfig.getAccentColor runs at most once per
        // instance.
        if (cachedConfig == -1) {
            cachedConfig = AppConfig.getAccentColor(this);
        }
        setToolbarTitle(R.string.Html122546_activity_title);

        // The CookieSyncManager instance has to exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebViewUrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name, for the database
        // storage enabled just above.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and per-WebView third-party cookies exist only from API 21, so both
        // are set only there.
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled); // show pinch & zoom contols
        webView.getSettings().setDisplayZoomControls(false); // hide on screen zoom controls
        webView.getSettings().setSupportZoom(zoomEnabled);   // yes, enable zoom
        // Overview mode and wide viewport also follow zoomEnabled, so with zoom off, pages are
        // laid out at device width and not zoomed out.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download first tries ACTION_VIEW with the URL and its MIME type. If no activity
        // matches, it falls back to a browser, and if that also fails it shows a toast. Only
        // ActivityNotFoundException is caught at each step.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        ExternalIntents.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below covers both
        // null and empty.
        String navigationPage = "";

        final Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev729177.app802314.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals(""))
        {
            // The extra is appended with no separator, so it must supply its own leading slash:
            // "/index.html" gives a path ending in "Html122546/index.html".
            String assetUrl = "file:///android_asset/Html122546" + navigationPage;
            webView.loadUrl(assetUrl);
        }
        else
        {
            // These lines will run when nav page is null or empty:
            if(null != savedInstanceState){
                // A saved state is restored only when no navigation page was passed, so on
                // recreation the extra takes precedence over the saved history.
                this.webView.restoreState(savedInstanceState);
            }
            else
                this.webView.loadUrl(getString(R.string.Html122546_webview_content));
        }

        // The same banner load is repeated in onDelayedAdLoad.
        LinearLayout bannerParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerParent, AdPosition.Placement.NONE, false);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so page callbacks can animate it. If a page is already loading, the
        // animation starts now, since onPageStarted may have run before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading)
        {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // The back key first walks the WebView history and reaches the activity only when there is
        // no page left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout bannerParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerParent, AdPosition.Placement.NONE, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView and cookie syncing are paused together here and resumed together in
        // onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history goes into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The click is consumed even when webView is null.
                if(webView != null)
                {
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one GeoChromeClient uses. Any other code, or a result arriving with no
        // pending callback, is passed to the superclass unchanged.
        if (requestCode != 1
                || pendingGeoCallback == null
                || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only when there is at least one result and every result is granted.
        // For example, [GRANTED, DENIED] gives false, and an empty array, as from an interrupted
        // request, also gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // Passing retain as false means the WebView will ask again on the next prompt for this
        // origin. The fields are cleared afterwards so a stale callback is never reused.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private final class WebViewUrlClient extends WebViewClient {

        /**
         * The last URI handled or loaded, which the about:blank branch of handleUrl uses to retry
         * or reload.
         */
        String lastUrl = "";

        /**
         * Builds the intent through ExternalIntents.createIntent and starts it. Any exception
         * shows a toast and makes it return false, and lastUrl is recorded whether or not the
         * launch succeeds.
         */
        private boolean launchExternalUri(final Uri uri, String logType) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent i = ExternalIntents.createIntent(uri, logType);
                startActivity(i);
            } catch (Exception ex) {
                result = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * A fallbackStringId of 0 suppresses the failure toast. Any exception from startActivity
         * counts as failure.
         */
        private boolean startIntentWithFallback(String prefix, Uri uri, int fallbackStringId) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(prefix, uri);
                startActivity(i);
            } catch (Exception ex) {
                result = false;
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself. The checks run in a fixed
         * order: shouldLaunchExternally, then scheme-specific intents, then the useExternalHandler
         * branch, and finally in-WebView loading. An earlier match wins, so reordering them
         * changes where links go.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            boolean draw = false;
            String scheme = uri.getScheme();
            String str = uri.toString();

            if (UriUtils.shouldLaunchExternally(uri))
            {
                if (!ExternalIntents.tryOpenUri(Html122546.this, uri))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                // The URI is recorded even when opening it failed, so an about:blank landing that
                // follows can see it.
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // The tel URI is normalized and sent to ACTION_DIAL, which opens the dialer with
                // the number rather than placing the call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.tagUri(UriUtils.normalizeTelUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler &&
                    ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Reached only when useExternalHandler is false. Otherwise sms links fall through
                // to the external-browser branch below.
                launchExternalUri(IntentBuilder.tagUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler)
            {
                Uri webUri = null;
                String webUrl = null;
                try
                {
                    // Internal URIs are left for the WebView to load (false). Other URIs are
                    // converted, opened in a browser and blocked in the WebView (true).
                    if (!UriUtils.isInternalUri(uri))
                    {
                        webUri = IntentBuilder.toExternalUri(uri);
                        webUrl = webUri.toString();
                        try
                        {
                            ExternalIntents.openInBrowser(view.getContext(), webUrl);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = webUrl;
                        draw = true;
                    }
                    else
                    {
                        draw = false;
                        lastUrl = str;
                    }
                }
                catch (Exception ex)
                {
                    // Every failure path shows a toast and returns true. The URL in the toast
                    // depends on how far the conversion got, and a non-null webUri means
                    // toExternalUri had already succeeded.
                    if (UriUtils.isInternalUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = str;
                        draw = true;
                    }
                    else if (webUri != null)
                    {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(webUri)), Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = webUrl;
                        draw = true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = str;
                        draw = true;
                    }
                }
                return draw;
            }
            else
            {
                // This asset path is let through to the WebView unchanged.
                if ("file:///android_asset/webkit/".equals(str))
                {
                    draw = false;
                }
                // After an intent URI led to about:blank, retry that URI;
                // otherwise reload the last page
                else if ("about:blank".equalsIgnoreCase(str))
                {
                    // Uses the last recorded target to decide whether the blank page followed an
                    // intent-type scheme.
                    Uri prevUri = Uri.parse(lastUrl);
                    boolean checkUsed = false;
                    if (prevUri != null)
                    {
                        String prevScheme = prevUri.getScheme();
                        if ("mivorio".equals(prevScheme) ||
                                "tel".equals(prevScheme) ||
                                "mailto".equals(prevScheme) ||
                                "geo".equals(prevScheme) ||
                                "market".equals(prevScheme) ||
                                "vnd.youtube".equals(prevScheme) ||
                                "sms".equals(prevScheme) ||
                                "smsto".equals(prevScheme))
                        {
                            checkUsed = true;
                        }
                    }
                    if (checkUsed)
                    {
                        // Runs the previous URI through handleUrl again to relaunch its intent.
                        // Its result is ignored, and about:blank is blocked either way.
                        handleUrl(view, prevUri);
                        return true;
                    }
                    else
                    {
                        // When the previous URL was an ordinary page, it is reloaded in place of
                        // the blank page.
                        view.loadUrl(lastUrl);
                        draw = true;
                    }
                }
                else
                {
                    // Ordinary URLs load in the WebView and become the new lastUrl.
                    lastUrl = str;
                    draw = false;
                }
            }

            return draw;
        }

        /**
         * API 24 and later deliver the request object, so its URL is routed through handleUrl, the
         * same as the string overload below.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // A null or empty URL is blocked and recorded as lastUrl, and handleUrl is not called.
            if ( (urlStr != null) && !urlStr.equals(""))
            {
                Uri uri = Uri.parse(urlStr);
                return handleUrl(view, uri);
            }
            else
            {
                lastUrl = urlStr;
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading lets onCreateOptionsMenu restart the animation if the menu is created
            // during a load.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page, not just on pause.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class GeoChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB is given a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html122546.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html122546.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    // When both location permissions are already held, the origin is allowed at
                    // once without being remembered (retain false), and nothing is stored as
                    // pending.
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any dialog or request so the dialog listeners or
                // onRequestPermissionsResult can answer the page later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When Android advises showing a rationale, a dialog explains the request first.
                // OK then requests the permissions with code 1, while Cancel or dismissing the
                // dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html122546.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html122546.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122546.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html122546.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // With no rationale needed, the permissions are requested straight away, and
                    // the answer arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html122546.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is turned off for this screen, so every origin is denied without
                // being remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
}
