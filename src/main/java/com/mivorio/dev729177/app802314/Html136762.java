/*
 * Hosts a WebView screen that shows bundled HTML pages and routes every link by its scheme.
 * onCreate configures the WebView, attaches HtmlWebViewClient and HtmlChromeClient, and loads a
 * page taken from the launching intent extra, from saved state, or from a string resource. The
 * WebViewClient decides for each URL whether the WebView loads it or another app opens it. It
 * records the last handled URL in lastUrl, so an about:blank navigation can retry that URL. The
 * chrome client and onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin, so a
 * geolocation prompt can be answered after the runtime permission request returns. The lifecycle
 * callbacks forward pause and resume to the WebView and stop or start cookie syncing.
 */
package com.mivorio.dev729177.app802314;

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
import java.lang.reflect.Method;

public class Html136762 extends MivorioActivity
{
	/**
	 * Assigned in onCreate; onDestroy and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
	 * collapsed when the page finishes.
	 */
	MenuItem refreshItem;

	/**
	 * Requested together under request code 1, which is the only code onRequestPermissionsResult
	 * treats as the answer to a geolocation prompt.
	 */
	private static String[] locationPermissions = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"
	};

	/**
	 * Keeps the loading flag and refresh item in step with page loads, and sends both
	 * shouldOverrideUrlLoading variants through handleUrlLoading.
	 */
	private final class HtmlWebViewClient extends WebViewClient
 	{
   	/**
   	 * The last URL handled, whether it stayed in the WebView or went to another app; the
   	 * about:blank branch re-dispatches or reloads it.
   	 */
   	String lastUrl = "";

  	@Override
  	public void onLoadResource(final WebView view, final String url)
  	{
    }

  	@Override
  	public void onPageFinished(final WebView view, final String url)
  	{
      // onCreateOptionsMenu reads this flag, so a menu built while a page is loading still shows
      // the loading state.
      pageLoading = false;
  	  if (refreshItem != null)
      {
      	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      // Pushes the cookies gathered during the page load to storage; this needs
      // CookieSyncManager.createInstance from onCreate.
      CookieSyncManager.getInstance().sync();
  	}

  	@Override
  	public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
  	{
      pageLoading = true;
      // Has no effect when the options menu has not been created yet.
      refreshMenuItem();
  	}

  	@Override
  	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
  	{
  	}

  	@Override
  	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
  	{
        return super.shouldInterceptRequest(view, url);
  	}

  	@Override
  	public boolean shouldOverrideUrlLoading(final WebView view, final String urlString)
  	{
  		// A null or empty URL cancels the navigation by returning true, and lastUrl takes that
  		// value.
  		if (urlString == null || urlString.equals(""))
  		{
              lastUrl = urlString;
              return true;
  		}

        return handleUrlLoading(view, Uri.parse(urlString));
  	}

    /**
     * API 24 variant; it uses the same routing with the URL taken from the request.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
    {
        return handleUrlLoading(view, request.getUrl());
    }

    /**
     * Sets lastUrl before trying the launch, so a later about:blank can retry the URI even when
     * the launch fails. Any exception from startActivity shows failText as a toast unless failText
     * is 0, and the method returns false. The callers in handleUrlLoading ignore this result and
     * return true anyway.
     */
    private boolean startIntentWithFallback(final String intentAction, Uri uri, int failText)
    {
        lastUrl = uri.toString();
        try
        {
            Intent intent = new Intent(intentAction, uri);
            startActivity(intent);

            return true;
        }
        catch (final Exception e)
        {
            if (failText != 0)
                Toast.makeText(getApplicationContext(), failText, Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    /**
     * Works like startIntentWithFallback, but ExternalIntents.createIntent builds the intent from
     * the URI and scheme, and the failure toast text is fixed.
     */
    private boolean launchExternalIntent(Uri uri, String scheme)
    {
        lastUrl = uri.toString();
        try
        {
            Intent intent = ExternalIntents.createIntent(uri, scheme);
            startActivity(intent);

            return true;
        }
        catch (final Exception e)
        {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Returns true when the WebView must not load the URI itself and false when it may. The checks
     * run in order: UriUtils.shouldLaunchExternally, then tel, sms/smsto (only with
     * externalHandling off), mailto, geo, market and vnd.youtube, then the internal/external split
     * when externalHandling is on. Only with externalHandling off can the asset URL, about:blank
     * or default branches run. Example: with externalHandling true, "sms:123" skips the sms branch
     * and reaches the externalHandling branch.
     */
    private boolean handleUrlLoading(final WebView view, final Uri uri)
    {
        final String scheme = uri.getScheme();
        final String urlString = uri.toString();

        if (UriUtils.shouldLaunchExternally(uri))
        {
            // A failure only shows a toast; the navigation is still cancelled.
            if (!ExternalIntents.tryOpenUri(Html136762.this, uri))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
        }
        else if ("tel".equals(scheme))
        {
            // tel URIs are normalized before tagging, and DIAL opens the dialer with the number
            // without placing the call.
            startIntentWithFallback("android.intent.action.DIAL",
                    IntentBuilder.tagUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
            return true;
        }
        else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
        {
            // The result is ignored, and the WebView never loads the sms URI whether or not an app
            // was found.
            launchExternalIntent(IntentBuilder.tagUri(uri, 5432), scheme);
            return true;
        }
        else if ("mailto".equals(scheme))
        {
            startIntentWithFallback("android.intent.action.VIEW",
                    IntentBuilder.tagUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
        }
        else if ("geo".equals(scheme))
        {
            startIntentWithFallback("android.intent.action.VIEW",
                    IntentBuilder.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
        }
        else if ("market".equals(scheme))
        {
            startIntentWithFallback("android.intent.action.VIEW",
                    IntentBuilder.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
        }
        else if ("vnd.youtube".equals(scheme))
        {
            startIntentWithFallback("android.intent.action.VIEW", IntentBuilder.tagUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
            return true;
        }
        else if (externalHandling)
        {
			// Declared outside the try so the catch can tell whether the external URI was built
			// before the exception.
			Uri finalUri = null;
			String finalUrlString = null;

			try
		    {
				// local pages stay in the WebView, everything else opens outside
				if (UriUtils.isInternalUri(uri))
				{
				}
                else
				{
					// If this conversion throws, finalUri stays null and the catch reports the
					// original uri instead.
					finalUri = IntentBuilder.toExternalUri(uri);
					finalUrlString = finalUri.toString();

					try
					{
						ExternalIntents.openInBrowser(view.getContext(), finalUrlString);
					}
					catch (final android.content.ActivityNotFoundException e)
					{
						// A missing browser is handled here, so control still reaches the lines
						// that set lastUrl and return true.
						Toast.makeText(getApplicationContext(),
							R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = finalUrlString;
					return true;
				}
                // Only internal URIs reach this point, and returning false lets the WebView load
                // them.
                lastUrl = urlString;

				return false;
		    }
			catch (final Exception e)
			{
				// Chooses the failure message: internal URIs show a formatted display URL, and a
				// converted URI is shown and kept as lastUrl. Otherwise the original URI is shown.
				if (UriUtils.isInternalUri(uri))
				{
	    			Toast.makeText(getApplicationContext(),
	        			getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
                        Toast.LENGTH_SHORT).show();
				}
				else if (finalUri != null)
				{
				    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(finalUri)),
                        Toast.LENGTH_SHORT).show();
                    lastUrl = finalUrlString;
				    return true;
	            }
                else
				{
					Toast.makeText(getApplicationContext(),
		    			getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                        Toast.LENGTH_SHORT).show();
				}

                // Every exception path returns true, so a URI that failed here is never loaded by
                // the WebView.
                lastUrl = urlString;
				return true;
		    }
    	}
        else if ("file:///android_asset/webkit/".equals(urlString))
        {
        	// This exact asset URL is loaded by the WebView and lastUrl is left unchanged.
        	return false;
  		}
  		else if ("about:blank".equalsIgnoreCase(urlString))
  		{
			// retry the previous url: special schemes are handled again, anything else is reloaded

    		Uri uriLast = Uri.parse(lastUrl);
    		// Becomes true only for the schemes listed below, which are re-dispatched rather than
    		// reloaded.
    		boolean handled = false;

    		if (uriLast != null)
    		{
	    		String schemeLast = uriLast.getScheme();

	    		if ("mivorio".equals(schemeLast) || "tel".equals(schemeLast) ||
	    			"mailto".equals(schemeLast) || "geo".equals(schemeLast) ||
	    			"market".equals(schemeLast) || "vnd.youtube".equals(schemeLast) ||
                    "sms".equals(schemeLast) || "smsto".equals(schemeLast))
	    		{
					handled = true;
	    		}
    		}

    		if (handled)
    		{
    			handleUrlLoading(view, uriLast);
    		}
    		else
    		{
    			view.loadUrl(lastUrl);
    		}

            // Returning true keeps the blank page itself from loading.
            return true;
  		}
  		else
  		{
               // Default case with externalHandling off: the URL is remembered and the WebView
               // loads it.
               lastUrl = urlString;
               return false;
  		}
    	}
	}

	/**
	 * Enlarges web database quotas on request and answers geolocation prompts from the page,
	 * asking for runtime permissions when needed.
	 */
	private final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
			final long currentQuota, final long estimatedSize, final long totalUsedQuota,
			final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size and ignores currentQuota; an estimate of 5 MB gives
			// a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Stays false when geolocationEnabled is off, so the origin is denied at once.
            boolean allowed = false;

            if (geolocationEnabled)
            {
                // grant right away when both location permissions are already held
                if ((android.support.v4.content.ContextCompat.
                    checkSelfPermission(Html136762.this, "android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.
                    checkSelfPermission(Html136762.this, "android.permission.ACCESS_COARSE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED))
                {
                    allowed = true;
                }
                else
                {
                    // kept until onRequestPermissionsResult answers the request
                    pendingGeoCallback = callback;
                    // Only one prompt is held; a second prompt before the answer replaces the
                    // earlier callback and origin.
                    pendingGeoOrigin = origin;

                    // The explanation dialog appears only when the system asks for a rationale for
                    // either permission; otherwise the request goes straight out.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html136762.this,
                        "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html136762.this,
                        "android.permission.ACCESS_COARSE_LOCATION"))
                    {
                        String locationPermissionRequest = getString(R.string.location_permission_request);

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling the dialog denies the origin, but the pending fields
                                // are not cleared here.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The result arrives in onRequestPermissionsResult, which
                                        // answers pendingGeoCallback.
                                        ActivityCompat.requestPermissions(Html136762.this, locationPermissions, 1);
                                        break;
                                    }
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html136762.this).
                                setMessage(locationPermissionRequest).
                                setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                                setOnCancelListener(cancelListener).create().show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Html136762.this, locationPermissions, 1);
                    }

                    // Returns without calling the callback; the dialog or the permission result
                    // answers it later.
                    return;
                }
            }

            if (allowed)
            {
                // The last argument false means WebView does not retain this decision for later
                // prompts.
                callback.invoke(origin, true, false);
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html136762_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// toolbarHelper is static, so every instance of this activity shares it.
		return toolbarHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// themeId starts at -1, so the accent color from AppConfig is applied only when no theme
		// has been set yet.
		if (themeId == -1)
		{
			themeId = AppConfig.getAccentColor(this);
		}

		setToolbarTitle(R.string.Html136762_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());

		// The same flag also decides whether HtmlChromeClient ever grants a geolocation prompt.
		if (geolocationEnabled)
		    webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Places web databases in the app's own databases directory, which is built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= 21)
		{
			// API 21 and later: mixed content follows the compatibility rules, and third-party
			// cookies, which are off by default there, are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// zoomEnabled drives all of the zoom and viewport settings below, while the on-screen zoom
		// buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is first offered to an app that views its MIME type, then to a browser, and a
		// toast appears if neither exists.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(i);
				}
				catch (final ActivityNotFoundException e)
				{
					try
					{
						ExternalIntents.openInBrowser(webView.getContext(), url);
					}
					catch (final ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String srcUrl = "";
		final Intent intent = getIntent();

		if (intent != null)
		{
			srcUrl = intent.getStringExtra("com.mivorio.dev729177.app802314.NAVIGATION_PAGE");
		}

		// An intent page takes precedence over saved state, so a recreated activity with the same
		// extra reloads that page instead of restoring its history.
		if (srcUrl != null && !srcUrl.equals(""))
		{
			srcUrl = "file:///android_asset/Html136762" + srcUrl;
			webView.loadUrl(srcUrl);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
			webView.loadUrl(getString(R.string.Html136762_webview_content));

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this banner load into the same layout.
		AdManager.loadBanner(this, adLayout, AdPosition.Placement.NONE, false);
	}

	/**
	 * Expanding the refresh item's action view marks a page load in progress; onPageFinished
	 * collapses it.
	 */
	protected final void refreshMenuItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// The menu may be built after onPageStarted has already fired, so the loading state is
		// applied here too.
		if (pageLoading)
		{
            refreshMenuItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout, AdPosition.Placement.NONE, false);
	}

	@Override
	protected void onDestroy()
	{
		// The WebView must not be used after this call.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The back key steps through WebView history first and reaches the default handling only
		// when there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
            if (webView != null)
			{
                webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failed call is ignored, so pause and resume are skipped without error where the method is
	 * absent.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				final Class<?> clazz = WebView.class;
				final Method method = clazz.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException nsme)
			{
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for other request codes, or results with no pending prompt, go to the
        // superclass.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            // allowed only if every requested permission was granted
            boolean allowed = true;

            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0)
            {
                for (int i : grantResults)
                {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            else
            {
                allowed = false;
            }

            if (allowed)
            {
                pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
            }
            else
            {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }

            // Cleared so that a later code-1 result without a new prompt goes to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		// Paired with stopSync in onPause, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle instanceBundle)
	{
	    super.onSaveInstanceState(instanceBundle);
	    // Saves the WebView history into the bundle that onCreate restores from when no page extra
	    // is given.
	    webView.saveState(instanceBundle);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Value -1 means no theme yet; onCreate replaces it with the accent color.
	 */
	int themeId = -1;
    private int pendingFlag = -1;

	private static MivorioActivity.ActivityState toolbarHelper = new MivorioActivity.ActivityState();
	/**
	 * When true, non-internal URLs open outside the WebView and the dedicated sms branch is
	 * skipped.
	 */
	private boolean externalHandling = true;
	/**
	 * Set by page start and finish callbacks and read when the menu is created.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and whether prompts can be granted.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied to every zoom and viewport setting in onCreate.
	 */
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
}
