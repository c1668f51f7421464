/*
 * Hosts a WebView that shows bundled HTML content in a toolbar activity and decides, by URL
 * scheme, whether each navigation loads in place or goes to another app. onCreate configures the
 * WebView, attaches a chrome client for geolocation prompts and storage quota and a view client
 * for URL routing, then loads an asset page named in the launching intent, the saved state, or a
 * default URL from resources. The geolocation flow keeps the pending callback and origin in
 * activity fields so that the dialog listeners or onRequestPermissionsResult can answer it later.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing, and the refresh menu item
 * is expanded while a page loads and collapsed when it finishes.
 */
package com.mivorio.dev729177.app802314;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html96102 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with "material".
     */
    private static MivorioActivity.ActivityState parentChecker = new MivorioActivity.ActivityState();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the colour as unset; onCreate replaces it with the accent colour only while it is
     * still -1.
     */
    int windowColor = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrl skips its sms branch and opens any URL that is not internal in an
     * external browser rather than in the WebView.
     */
    private boolean externalHandling = false;
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        /**
         * Grants twice the size the page asked for, for example an estimate of 5 MB yields a 10 MB
         * quota; the current and total quota are not consulted.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With location disabled the origin is denied outright; if both location permissions are
         * already held it is allowed without being remembered (retain is false). Otherwise the
         * callback is parked and answered later by the dialog or by onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (locationEnabled) {
                if (ContextCompat.checkSelfPermission(Html96102.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Html96102.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Only one pending request is held, so a second prompt arriving before the first
                // is answered overwrites these fields.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html96102.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html96102.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html96102.this.getString(R.string.location_permission_request);
                    // One listener serves both dialog buttons
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE and denies at once; -1 is
                                // BUTTON_POSITIVE and requests the permissions with code 1, the
                                // code onRequestPermissionsResult checks for.
                                case -2:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Html96102.this, Html96102.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog by back or outside tap denies the origin as well, so
                    // the pending callback still gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html96102.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html96102.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled; the about:blank branch of handleUrl replays or reloads it.
         * Starts empty.
         */
        String lastUrl;

        private ArchiveWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Builds the intent through ExternalIntents.createIntent; lastUrl is recorded before the
         * attempt, so a failed launch is still remembered, and failure shows a short toast and
         * returns false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = ExternalIntents.createIntent(uri, scheme);
                Html96102.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html96102.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is consumed here and the WebView must not load it, false to
         * let the WebView load it. The checks run in order, so shouldLaunchExternally takes
         * precedence over every scheme test below it.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String u = uri.toString();
            if (UriUtils.shouldLaunchExternally(uri)) {
                if (!ExternalIntents.tryOpenUri(Html96102.this, uri)) {
                    Toast.makeText(Html96102.this.getApplicationContext(), Html96102.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), 0).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Telephone URIs are normalized before tagging and opened with the DIAL action,
                // which shows the number in the dialer rather than placing a call.
                launchIntent("android.intent.action.DIAL", IntentBuilder.tagUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(IntentBuilder.tagUri(uri, 5432), scheme);
                return true;
            } else {
                if ("mailto".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentBuilder.tagUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentBuilder.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentBuilder.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentBuilder.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (externalHandling) {
                    String normalizedUrl = null;
                    Uri normalizedUri = null;
                    try {
                        // Internal URIs stay in the WebView even in external mode.
                        if (UriUtils.isInternalUri(uri)) {
                            this.lastUrl = u;
                            return false;
                        }
                        normalizedUri = IntentBuilder.toExternalUri(uri);
                        normalizedUrl = normalizedUri.toString();
                        try {
                            ExternalIntents.openInBrowser(view.getContext(), normalizedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html96102.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                        }
                        this.lastUrl = normalizedUrl;
                        return true;
                    } catch (Exception e) {
                    }
                    // Opening externally failed: tell the user which URL could not be opened
                    Context applicationContext;
                    String str;
                    // Three cases: an internal URI shows its formatted display URL, a converted
                    // URI shows its own display form and records the normalized URL, anything else
                    // shows the raw display URL.
                    if (UriUtils.isInternalUri(uri)) {
                        applicationContext = Html96102.this.getApplicationContext();
                        str = Html96102.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))});
                    } else if (normalizedUri != null) {
                        Toast.makeText(Html96102.this.getApplicationContext(), Html96102.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(normalizedUri)}), 0).show();
                        this.lastUrl = normalizedUrl;
                        return true;
                    } else {
                        applicationContext = Html96102.this.getApplicationContext();
                        str = Html96102.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)});
                    }
                    Toast.makeText(applicationContext, str, 0).show();
                    this.lastUrl = u;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(u)) {
                    return false;
                } else {
                    // A navigation to about:blank replays lastUrl: if its scheme is one listed
                    // below it goes through handleUrl again, for example a remembered "mailto:"
                    // link relaunches the mail intent; otherwise lastUrl is reloaded in the
                    // WebView.
                    if ("about:blank".equalsIgnoreCase(u)) {
                        // Re-handle the last special-scheme URL, otherwise reload the last page
                        boolean specialScheme = false;
                        Uri parse = Uri.parse(this.lastUrl);
                        if (parse != null) {
                            String lastScheme = parse.getScheme();
                            if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                    || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                specialScheme = true;
                            }
                        }
                        if (specialScheme) {
                            handleUrl(view, parse);
                            return true;
                        }
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                    // Ordinary URLs are recorded and left to the WebView to load.
                    this.lastUrl = u;
                    return false;
                }
            }
        }

        /**
         * lastUrl receives the tagged URI; the fallback toast appears only when a non-zero message
         * id is passed, and failure returns false.
         */
        private boolean launchIntent(String action, Uri uri, int fallbackMessageId) {
            this.lastUrl = uri.toString();
            try {
                Html96102.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(Html96102.this.getApplicationContext(), fallbackMessageId, 0).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh item and flushes cookies through
         * CookieSyncManager.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Kept so onCreateOptionsMenu can show the refresh indicator when the menu is built
            // while a load is already running.
            pageLoading = true;
            Html96102.this.showRefreshing();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based overload for API 24 and up; the String overload below serves older
         * devices, and both funnel into handleUrl.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView does not try to load it, and lastUrl
            // takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    private boolean pageLoading = false;
    private boolean locationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Requested together, so the grant loop in onRequestPermissionsResult needs every entry
     * granted to allow the origin.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html96102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * CookieSyncManager.createInstance here has to precede the getInstance calls in onPause,
     * onResume and onPageFinished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.windowColor == -1) {
            this.windowColor = AppConfig.getAccentColor(this);
        }
        setToolbarTitle(R.string.Html96102_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        // locationEnabled starts false, so geolocation stays off unless that field is changed
        // before this point.
        if (this.locationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database path is built from the package name, for example "/data/data/" plus the package
        // plus "/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE; both this and the third-party
            // cookie setting exist only from API 21.
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives these five settings together, while on-screen zoom buttons are always
        // hidden so pinch zoom works without them.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads first try an app that views the MIME type, then fall back to a browser, and
        // show a toast only when neither can be started.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html96102.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        ExternalIntents.openInBrowser(Html96102.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev729177.app802314.NAVIGATION_PAGE");
        }
        // A navigation page wins over saved state; staysInAssetFolder rejects paths with "..", so
        // "/../x.html" falls through to the saved state or the default URL.
        if (navPage != null && !navPage.equals("") && staysInAssetFolder("file:///android_asset/Html96102" + navPage)) {
            String navUrl = "file:///android_asset/Html96102" + navPage;
            this.webView.loadUrl(navUrl);
            // Returning here skips restoreState, so a navigation extra also replaces any saved
            // history.
            return;
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html96102_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured for showRefreshing and onPageFinished; if a page is already loading the
        // indicator is expanded at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears the activity down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK; back steps through WebView history first and reaches the
        // default handling only when there is nothing to go back to.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh reloads the current page, which fires onPageStarted and shows the indicator
        // again.
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called by name through callWebViewMethod, so a lookup failure is ignored instead of
        // thrown.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Only answers request code 1 while a geolocation callback and origin are pending; every
        // other result goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only when the array is non-empty and every entry is 0 (PERMISSION_GRANTED); for
        // example [0, -1] denies, and an empty array, as from an interrupted request, also denies.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != 0) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Cleared so a later result cannot answer an already-answered prompt again.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // History is stored in the same bundle that onCreate restores from when no navigation page
        // is given.
        this.webView.saveState(outState);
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
    protected void setContentView() {
        // The layout must contain webView1, which onCreate looks up right after super.onCreate.
        setContentView(R.layout.webview_main);
    }

    // Accepts a local asset URL only when its decoded path has no parent-directory segments
    private static boolean staysInAssetFolder(String url) {
        // getPath returns the decoded path, so "%2E%2E" arrives as ".." and is matched; segments
        // are split on both forward and back slashes, and a null path is rejected.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by reflection, ignoring failures
    private void callWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // Only these three reflection exceptions are caught; any other exception from the
                // call propagates.
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists refreshItem is null and this
     * does nothing, and onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void showRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
}
