/*
 * Hosts a WebView that shows either a bundled HTML page named by an intent extra or a default
 * page, and sends links with app-specific schemes to other activities instead of loading them.
 * PageWebViewClient decides for each URL whether the WebView loads it or this activity starts an
 * intent. It records the last handled URL in lastUrl so that a later about:blank navigation can
 * replay it. ChromeClient and onRequestPermissionsResult share pendingGeoCallback and
 * pendingGeoOrigin: the prompt stores them and the permission result for request code 1 answers
 * the page and clears them. The pageLoading flag set by the client drives the refresh menu item's
 * expanded action view.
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

public class Html98371 extends MivorioActivity {
	/**
	 * Replaced in onCreate by AppConfig.getAccentColor only while it still holds -1.
	 */
	int configId = -1;
	WebView webView;
	private int pendingIndex = -1;
	/**
	 * When true, sms and smsto links skip their own branch, and any URL that is not internal is
	 * opened in a browser instead of the WebView.
	 */
	private boolean externalLinksOnly = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so that a menu
	 * built mid-load still starts the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and every geolocation prompt; while
	 * false, pages are denied without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every use checks for null.
	 */
	MenuItem refreshItem;
	

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Held from a geolocation prompt until the rationale dialog or the permission result answers
	 * it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Always deny permission if geolocation is disabled
			if (!geolocationEnabled) {
				// A false third argument means the decision is not retained, so the page is asked
				// again next time.
				callback.invoke(origin, false, false);
				return;
			}

			// App already has permission
			if (ContextCompat.checkSelfPermission(Html98371.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html98371.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before asking because the answer arrives later, in a dialog listener or in
			// onRequestPermissionsResult.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html98371.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html98371.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

				String rationaleMessage = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The grant or denial comes back through
								// onRequestPermissionsResult with request code 1.
								ActivityCompat.requestPermissions(Html98371.this, locationPermissions, 1);
								break;
						}
					}
				};

				// Dismissing the dialog without pressing a button counts as a denial, so the
				// page's callback still gets an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html98371.this)
					.setMessage(rationaleMessage)
					.setPositiveButton(android.R.string.ok, dialogListener)
					.setNegativeButton(android.R.string.cancel, dialogListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
			}
			else {
				ActivityCompat.requestPermissions(Html98371.this, locationPermissions, 1);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Holds the URL most recently handled or loaded; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
			// Newer platforms call this overload with a request object; it goes through the same
			// handleUrl logic.
			return handleUrl(wv, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView wv, String urlText) {
			// A null or empty URL is swallowed: returning true stops the WebView from loading
			// anything.
			if (urlText == null || urlText.equals("")) {
				lastUrl = urlText;
				return true;
			}

			Uri uri = Uri.parse(urlText);
			return handleUrl(wv, uri);
		}

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, or false
		 * to let the WebView load it. Branch order matters: the shouldLaunchExternally check comes
		 * first, then the fixed schemes, then the externalLinksOnly rule, and only then the webkit
		 * asset and about:blank cases.
		 */
		private boolean handleUrl(WebView wv, Uri uri) {
			String scheme = uri.getScheme();
			String urlText = uri.toString();
			if (UriUtils.shouldLaunchExternally(uri)) {
				if (!ExternalIntents.tryOpenUri(Html98371.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// The tel URI is normalized before use; ACTION_DIAL only opens the dialer with the
				// number and places no call.
				startActivityWithFallback(Intent.ACTION_DIAL,
					IntentBuilder.tagUri(UriUtils.normalizeTelUri(uri), 5432),
					R.string.dialer_not_available);
				return true;
			}
			else if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentFromUri(IntentBuilder.tagUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.tagUri(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.tagUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.tagUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			} 
			else if ("vnd.youtube".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.tagUri(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinksOnly) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = urlText;
						return false;
					}

					externalUri = IntentBuilder.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						ExternalIntents.openInBrowser(wv.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				}
				catch (Exception ex) {
					if (UriUtils.isInternalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlText;
					return true;
				}
			}

			// Let the WebView load its own webkit asset directory
			if ("file:///android_asset/webkit/".equals(urlText)) {
				return false;
			}

			// On about:blank, handle or reload the last url
			if ("about:blank".equalsIgnoreCase(urlText)) {
				// Parse the last URL to determine if it's an application specific scheme
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleUrl = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					handleUrl = "mivorio".equals(lastUriScheme) ||
							"tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) ||
							"vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) ||
							"smsto".equals(lastUriScheme);
				}
				if (handleUrl) {
					handleUrl(wv, lastUri);
					return true;
				}
				wv.loadUrl(lastUrl);
				return true;
			}

			// Reached only by URLs the WebView will load itself.
			lastUrl = urlText;

			return false;
		}

		/**
		 * lastUrl is set before the start attempt so that an about:blank replay works even if no
		 * activity handles it. A fallbackResId of zero suppresses the toast.
		 */
		private boolean startActivityWithFallback(String action, Uri uri, int fallbackResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				if (fallbackResId != 0) {
					Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * ExternalIntents.createIntent builds the intent from the URI and scheme; any failure to
		 * build or start it ends in a generic toast.
		 */
		private boolean launchIntentFromUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView wv, String url) {
		}

		@Override
		public final void onPageFinished(WebView wv, String url) {
			// Clears the loading flag and collapses the refresh item to stop its animation.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView wv, String url, Bitmap favicon) {
			// Set before the animation starts so that a menu created during this load also sees
			// it.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failing call is ignored, so the lifecycle call does nothing where the method is unavailable.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}
		
		try {
			java.lang.reflect.Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException ex) {
		}
		catch (IllegalAccessException ex) {
		}
		catch (InvocationTargetException ex) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView first, then stops cookie syncing, which onResume restarts.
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
	protected void onDestroy() {
		// The WebView is destroyed before the activity finishes tearing down.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved state is restored in onCreate only when no page extra was given.
		webView.saveState(outState);
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; the default back handling runs only when
		// there is no history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is captured here, and a load already in progress expands it at once.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		if (configId == -1) {
			configId = AppConfig.getAccentColor(this);
		}

		setToolbarTitle(R.string.Html98371_activity_title);
		// Must run before any CookieSyncManager.getInstance call, including those in onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The setting is only switched on; it is never set to false explicitly.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points the WebView database store at this package's databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies need API level 21 or later.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoom on, pinch zoom works but the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download goes first to an app registered for its MIME type, then to a browser, and
		// ends in a toast if both fail.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException ex) {
					try {
						ExternalIntents.openInBrowser(webView.getContext(), url);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String pageUrl = "";
		Intent i = getIntent();
		if (i != null) {
			// getStringExtra returns null when the extra is absent; the checks below handle that.
			pageUrl = i.getStringExtra("com.mivorio.dev729177.app802314.NAVIGATION_PAGE");
		}

		// A path that climbs out of the asset folder is treated as if no page were given.
		if (pageUrl != null && !isWithinAssetFolder(pageUrl)) {
			pageUrl = null;
		}

		// Without a usable page, a recreated activity restores its saved WebView state, and a
		// fresh one loads the default content from a string resource.
		if (pageUrl == null || pageUrl.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html98371_webview_content));
			}
		}
		else {
			String defaultUrl = "file:///android_asset/Html98371" + pageUrl;
			webView.loadUrl(defaultUrl);
		}

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPosition.Placement.NONE, false);
	}

	/**
	 * Path segments come back decoded, so an encoded slash or a backslash can hide ".." inside one
	 * segment; splitting each segment on both characters catches that. For example, "/../a.html"
	 * yields a ".." part and returns false.
	 */
	private static boolean isWithinAssetFolder(String pageUrl) {
		Uri uri = Uri.parse("file:///android_asset/Html98371" + pageUrl);
		for (String segment : uri.getPathSegments()) {
			for (String part : segment.split("[\\\\/]")) {
				if ("..".equals(part)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPosition.Placement.NONE, false);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	/**
	 * A static field, so all instances share it; isParentReachable queries it.
	 */
	private static MivorioActivity.ActivityState reachabilityHelper = new MivorioActivity.ActivityState();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html98371_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * For example, results [GRANTED, DENIED] leave allowed false after the break, so the page is
	 * denied. An empty result array, as from an interrupted request, also denies.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A code-1 result with nothing pending is passed on to the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allowed = false;
					if (grantResults.length > 0) {
						for (int i : grantResults) {
							allowed = i == PackageManager.PERMISSION_GRANTED;
							if (!allowed) {
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					// Cleared after answering so that a later result cannot invoke the same
					// callback twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				}
				else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
