/*
 * Shows web content in a WebView inside an activity, loading either a page under the Html95843
 * asset folder named by an intent extra or a default URL from resources. PageWebViewClient
 * intercepts each navigation, hands special schemes to other apps and lets ordinary URLs load in
 * place. It records the last URL so that a blank page shown after a hand-off can be retried.
 * PageChromeClient answers geolocation prompts; when runtime permission is missing it parks the
 * callback and origin in fields that onRequestPermissionsResult later resolves. Lifecycle
 * overrides pause and resume the WebView and cookie syncing, and save the view state for restoring
 * on recreation.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.lang.reflect.Method;

public class Html95843 extends MivorioActivity {
	WebView webView;
	int cacheId = -1;
	/**
	 * Set only on the UI thread by onPageStarted and onPageFinished, so onCreateOptionsMenu can
	 * restart the refresh animation when the menu is built while a page is still loading.
	 */
	private int lastFlag = -1;
	private boolean externalLinkMode = false;
	private boolean pageLoading = false;
	MenuItem refreshItem;

	// Geolocation support
	private boolean geolocationEnabled = false;
	/**
	 * Pending geolocation request, kept while a permission prompt or rationale dialog is open;
	 * onRequestPermissionsResult invokes it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both entries are requested together under request code 1, and onRequestPermissionsResult
	 * grants location only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	// Zoom support
	private boolean zoomEnabled = true;

	/**
	 * Calls a public no-argument WebView method looked up by name; a missing method or a failing
	 * call is swallowed, so the call quietly does nothing, as it does when webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
		}
	}

	/**
	 * Static, so one instance is shared by every instance of this activity.
	 */
	private static ActivityState helper = new ActivityState();

	/**
	 * Accepts the extra only if the resulting asset path has no ".." segment, so the page cannot
	 * climb out of the Html95843 asset folder. The extra is appended with no separator, so
	 * "/index.html" gives "/android_asset/Html95843/index.html" and passes, while "/../x.html"
	 * keeps a ".." segment and is rejected.
	 */
	private static boolean isAssetPagePath(String navigationPage) {
		String path = Uri.parse("file:///android_asset/Html95843" + navigationPage).getPath();
		if (path == null) {
			return false;
		}
		// Backslashes become slashes before splitting, and each segment is trimmed, so " .. " and
		// "..\\" forms are caught as well.
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	//////////////////////////////////////////////////////////////////////////
	// Begin: WebView clients
	///////////////////////////////////////////////////////////////////////////
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Starts empty and is updated by nearly every branch of handleUrl, so the about:blank
		 * branch can tell what was last opened.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the navigation is consumed here and false when the WebView should load
		 * it. The checks run in a fixed order: the external-launch test first, then each special
		 * scheme, then external link mode, then the blank-page retry, and finally a plain in-place
		 * load. SMS links are handled here only outside external link mode. In that mode they fall
		 * through to the external branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Links meant for another app
			if(UriUtils.shouldLaunchExternally(uri)) {
				if(!ExternalIntents.tryOpenUri(Html95843.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Hand special schemes to external apps
			if("tel".equals(scheme)) {
				// The tel URI is normalised before tagging, and a failed dial shows the dialer
				// message instead of throwing.
				launchActionWithFallback(Intent.ACTION_DIAL, IntentBuilder.tagUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentBuilder.tagUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchActionWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchActionWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchActionWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchActionWithFallback(Intent.ACTION_VIEW, IntentBuilder.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode only URIs that UriUtils counts as internal load in the WebView. All
			// others are converted and sent to a browser, and any failure along the way ends in a
			// toast.
			if (externalLinkMode){
				Uri urlUri = null;
				try{
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = url;
						return false;
					}

					urlUri = IntentBuilder.toExternalUri(uri);
					url = urlUri.toString();
					try {
						ExternalIntents.openInBrowser(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				} catch (Exception ex){
					if (UriUtils.isInternalUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (urlUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(urlUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			}

			if("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Blank page after an external intent: retry the last URL
			if ("about:blank".equalsIgnoreCase(url)) {
				boolean fixLastIntent = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						fixLastIntent = true;
					}
				}
				if (fixLastIntent) {
					handleUrl(view, lastUri);
					return true;
				}
				// Otherwise reload the last URL
				view.loadUrl(lastUrl);
				return true;
			}

			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl is recorded before the launch so that a later about:blank retry sees this URI
		 * even when the launch fails.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				startActivity(ExternalIntents.createIntent(uri, scheme));
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A zero resource id suppresses the toast. The boolean result is not read by the callers
		 * in handleUrl, which return true either way.
		 */
		private boolean launchActionWithFallback(String action, Uri uri, int fallbackStringResourceId) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception e) {
				if (fallbackStringResourceId != 0) {
					Toast.makeText(getApplicationContext(), fallbackStringResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed, so nothing loads, and is stored as the last URL.
			if (urlString == null || "".equals(urlString)) {
				lastUrl = urlString;
				return true;
			}
			Uri uri = Uri.parse(urlString);
			return handleUrl(view, uri);
		}

		/**
		 * Newer platforms call this overload with a request object. It goes through the same
		 * handleUrl path as the string overload.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse res = super.shouldInterceptRequest(view, url);
			return res;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Paired with onPageFinished, which clears the flag and collapses the refresh item
			// again.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null){
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies set during the page load out to storage now instead of waiting for
			// the periodic sync.
			CookieSyncManager.getInstance().sync();
		}

	}


	//////////////////////////////////////////////////////////////////////////
	// End: WebView clients
	///////////////////////////////////////////////////////////////////////////

	protected final void startRefreshAnimation() {
		if (refreshItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default of -1 marks "not yet set", so the value is fetched only once per instance.
		if (this.cacheId == -1) {
			this.cacheId = AppConfig.getAccentColor(this);
		}
		setToolbarTitle(R.string.Html95843_activity_title);

		// Must run before getInstance() is used in onPageFinished, onResume and onPause.
		CookieSyncManager.createInstance(this);

		
		// This relies on the layout set in setContentView containing R.id.webView1; if it does
		// not, webView is null and the settings calls below throw.
		webView = (WebView) findViewById(R.id.webView1);

		// Chrome client handles geolocation prompts and database quota
		webView.setWebChromeClient(new PageChromeClient());

		// Geolocation support
		if (geolocationEnabled) {
			// Geolocation is switched on in the settings only when the flag is true;
			// PageChromeClient checks the same flag and denies prompts when it is false.
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable web databases
		webView.getSettings().setDatabaseEnabled(true);
		// Store web databases in the app's database folder
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow http content on https pages
		if(Build.VERSION.SDK_INT >= 21){
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}	
		// The single zoomEnabled flag drives all four zoom and viewport settings together, while
		// the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false); // Hide zoom buttons, keep pinch to zoom
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Downloads are offered to any app that views this URL and MIME type. If none
				// exists the URL goes to a browser, and only if that also fails does a toast
				// appear.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						ExternalIntents.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";
		Intent i = getIntent();
		if (i!=null) {
			navigationPage = i.getStringExtra("com.mivorio.dev729177.app802314.NAVIGATION_PAGE");
		}

		// A missing, empty or rejected extra falls back to the saved WebView state on recreation,
		// or to the default content URL on a first start.
		if (navigationPage == null || "".equals(navigationPage) || !isAssetPagePath(navigationPage))
		{
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html95843_webview_content));
			}
		} else // Load the page from assets
		{
			String uri = "file:///android_asset/Html95843" + navigationPage;
			webView.loadUrl(uri);
		}


	}

	// Handles geolocation prompts and database quota
	private final class PageChromeClient extends WebChromeClient {		
		public PageChromeClient() {
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled the origin is always denied. When both location
			// permissions are already granted it is allowed at once, with retain=false so the
			// answer is not remembered.
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95843.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html95843.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// With a rationale due, a dialog asks first: OK starts the same permission
					// request as the plain path, while Cancel or dismissing the dialog denies the
					// stored origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95843.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95843.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Display a dialog explaining the reason for requesting permission
						String permissionMessage = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95843.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html95843.this)
								.setMessage(permissionMessage)
								.setPositiveButton(android.R.string.ok, okListener)
								.setNegativeButton(android.R.string.cancel, okListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// Request permission by showing the standard prompt
						ActivityCompat.requestPermissions(Html95843.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		} 

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, so an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// End: WebChrome client
	///////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////
	// Activity event handlers
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// The WebView back button - allows navigation within the current
	// WebView and terminates it when the back button is hit on the
	// home page
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Back walks the WebView history first; only with no history left does the default
			// back handling run.
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serialise the state of the web view to the bundle
		webView.saveState(outState);
	}

	///////////////////////////////////////////////////////////////////////////
	// Activity action bar handlers
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be built after onPageStarted has already fired, so the animation is
		// restarted here to match the loading state.
		if (pageLoading){
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.refresh:
				if (webView != null){
					// Reload runs onPageStarted again, which shows the refresh animation until
					// onPageFinished.
					webView.reload();
				}
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	///////////////////////////////////////////////////////////////////////////
	// Other overrides
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
		

		// Resumes the WebView through reflection, so the call does nothing if the method cannot be
		// found or invoked.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		// The WebView is torn down before the base class finishes destroying the activity.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only results for request code 1 with a request still pending are handled here; all
		// others go to the base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// An empty result array counts as denied, and one denied entry is enough to deny, so
			// [GRANTED, DENIED] gives false.
			boolean shouldInvoke = grantResults.length > 0;
			for (int res : grantResults) {
				if (res != PackageManager.PERMISSION_GRANTED) {
					shouldInvoke = false;
					break;
				}
			}
			geoCallback.invoke(geoOrigin, shouldInvoke, false);
			// Clearing the pending pair stops a later result from invoking the same callback
			// again.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	// Override the method from base activity to set our own view
	@Override
	protected void setContentView() {
		// Supplies the layout that onCreate searches for the WebView.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95843_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
}
