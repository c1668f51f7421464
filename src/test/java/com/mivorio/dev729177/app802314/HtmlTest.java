/*
 * Exercises the five Html screens through their WebView and its client under Robolectric. Each
 * screen opens its asset start page or the page named by the NAVIGATION_PAGE extra, refuses paths
 * that climb out of its folder, hands scheme links to other apps, and shows a toast when no app
 * takes one. tap reproduces a user tap: it asks the client's shouldOverrideUrlLoading and loads
 * the URL in the WebView only when the client declines. Html122546 and Html136762 are in
 * external-link mode and send every non-local link to a viewer; the other three keep web links in
 * the WebView.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
	/**
	 * Intent extra naming a page, relative to the screen's asset folder, to open instead of
	 * index.html.
	 */
	private static final String NAVIGATION_PAGE = "com.mivorio.dev729177.app802314.NAVIGATION_PAGE";
	private static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
			Html95843.class, Html96102.class, Html98371.class, Html122546.class, Html136762.class);
	/**
	 * Screens whose sms links and non-local http links go out as ACTION_VIEW.
	 */
	private static final List<Class<? extends Activity>> EXTERNAL_LINK_SCREENS = Arrays.<Class<? extends Activity>>asList(
			Html122546.class, Html136762.class);

	private static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	private static String page(Class<?> screen, String page) {
		return "file:///android_asset/" + screen.getSimpleName() + page;
	}

	/** A tap on a link: the screen's client decides, and the WebView loads what the client lets through. */
	private static boolean tap(Activity screen, String url) {
		WebView view = webView(screen);
		boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		if (!handled) {
			view.loadUrl(url);
			// The entry is pushed so that back has a page to return to, as
			// backWalksThePageHistoryBeforeLeaving needs.
			shadowOf(view).pushEntryToHistory(url);
		}
		return handled;
	}

	/** The screen as home starts it, with the extra that names a page of its archive. */
	private static <T extends Activity> T openAt(Class<T> screen, String navigationPage) throws Exception {
		// Copies the intent Screens.open builds, so the only difference from a start from home is
		// the extra.
		Intent fromHome = Screens.open(screen).get().getIntent();
		return Robolectric.buildActivity(screen, new Intent(fromHome).putExtra(NAVIGATION_PAGE, navigationPage)).setup().get();
	}

	@Test
	public void eachScreenShowsItsStartPageAndTheNamedPage() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity opened = Screens.open(screen).get();
			ActivityInfo info = opened.getPackageManager().getActivityInfo(new ComponentName(opened, screen), 0);
			// The title must be the label the manifest declares for this activity.
			assertEquals(opened.getString(info.labelRes), String.valueOf(opened.getTitle()));
			assertEquals(page(screen, "/index.html"), shadowOf(webView(opened)).getLastLoadedUrl());
			assertEquals(page(screen, "/page2.html"), shadowOf(webView(openAt(screen, "/page2.html"))).getLastLoadedUrl());
		}
	}

	@Test
	public void aPathWithDotDotFallsBackToTheStartPage() throws Exception {
		for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(Html95843.class, Html96102.class, Html98371.class)) {
			// Three forms of climbing out: plain dots, backslashes, and percent-encoded dots; each
			// must load index.html instead.
			for (String escape : new String[] {"/../secret.html", "/a/..\\..\\secret.html", "/%2e%2e/secret.html"}) {
				assertEquals(screen + escape, page(screen, "/index.html"), shadowOf(webView(openAt(screen, escape))).getLastLoadedUrl());
			}
		}
		// Html95843 also refuses a ".." with spaces around it.
		assertEquals(page(Html95843.class, "/index.html"), shadowOf(webView(openAt(Html95843.class, "/ .. /secret.html"))).getLastLoadedUrl());
	}

	@Test
	public void tappedSchemeLinksStartTheirIntents() throws Exception {
		// Each row is the tapped link, the expected action and the expected data; tel is dialled
		// with its separators removed, e.g. +1-555-0100 becomes +15550100.
		String[][] links = {
				{"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
				{"mailto:archive1@example.com", Intent.ACTION_VIEW, "mailto:archive1@example.com"},
				{"geo:48.8584,2.2945", Intent.ACTION_VIEW, "geo:48.8584,2.2945"},
				{"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
				{"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
				{"mivorio://open/page", Intent.ACTION_VIEW, "mivorio://open/page"},
				{"https://play.google.com/store/apps/details?id=com.example", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.example"},
		};
		for (Class<? extends Activity> screen : SCREENS) {
			Activity opened = Screens.open(screen).get();
			for (String[] link : links) {
				// tap returns the client's answer, so true means the screen took the link instead
				// of loading it.
				assertTrue(screen + " " + link[0], tap(opened, link[0]));
				Intent started = shadowOf(opened).getNextStartedActivity();
				assertEquals(screen + " " + link[0], link[1], started.getAction());
				assertEquals(link[2], started.getDataString());
			}
			// sms goes to a messaging app, or in external-link mode to whatever views it.
			assertTrue(tap(opened, "sms:+15550100"));
			// The other three screens send sms with ACTION_SENDTO.
			String smsAction = EXTERNAL_LINK_SCREENS.contains(screen) ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO;
			assertEquals(screen + " sms", smsAction, shadowOf(opened).getNextStartedActivity().getAction());
			// The archive's own pages load in the WebView.
			assertFalse(tap(opened, page(screen, "/page2.html")));
			// A local page must start no activity.
			assertNull(shadowOf(opened).getNextStartedActivity());
		}
	}

	@Test
	public void externalLinkModeSendsEveryNonLocalLinkToTheBrowser() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity opened = Screens.open(screen).get();
			boolean external = EXTERNAL_LINK_SCREENS.contains(screen);
			// An upper-case HTTP scheme still counts as web: external screens start it in lower
			// case, the others load it unchanged in the WebView.
			assertEquals(screen.getSimpleName(), external, tap(opened, "HTTP://localhost:8089/news.html"));
			Intent started = shadowOf(opened).getNextStartedActivity();
			if (external) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("http://localhost:8089/news.html", started.getDataString());
			} else {
				assertNull(started);
				assertEquals("HTTP://localhost:8089/news.html", shadowOf(webView(opened)).getLastLoadedUrl());
			}
		}
		// With no browser the link is still consumed, and a toast says so.
		Activity opened = Screens.open(Html136762.class).get();
		// From here on an unresolved start throws, so the screen must catch it, still consume the
		// link and toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(tap(opened, "http://localhost:8089/news.html"));
		assertEquals(opened.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkThatNoAppTakesShowsWhichFailed() throws Exception {
		// Turned on before the loop, so no app takes any link below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Class<? extends Activity> screen : SCREENS) {
			Activity opened = Screens.open(screen).get();
			// Each link paired with the message its failure must toast.
			Object[][] links = {
					{"tel:555", R.string.dialer_not_available},
					{"mailto:a@example.com", R.string.no_email_clients_configured},
					{"geo:0,0", R.string.no_app_found_to_open_map_location},
					{"market://details?id=x", R.string.no_app_found_to_open_market_link},
					{"vnd.youtube:abc", R.string.no_app_found_to_open_url},
			};
			for (Object[] link : links) {
				assertTrue(tap(opened, (String) link[0]));
				assertEquals(screen + " " + link[0], opened.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
			}
			assertTrue(tap(opened, "mivorio://open/page"));
			// The custom-scheme message includes the URL itself.
			assertEquals(opened.getString(R.string.failed_to_open_url, "mivorio://open/page"), ShadowToast.getTextOfLatestToast());
			// smsto is checked only on screens outside external-link mode.
			if (!EXTERNAL_LINK_SCREENS.contains(screen)) {
				assertTrue(tap(opened, "smsto:555"));
				assertEquals(opened.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
			}
			// Cleared so the next assertion reads the download listener's toast, not one left over
			// from the links.
			ShadowToast.reset();
			// A PDF download with no viewer installed must also end in the URL toast.
			shadowOf(webView(opened)).getDownloadListener().onDownloadStart("http://localhost:8089/guide.pdf", "", "", "application/pdf", 10);
			assertEquals(screen + " download", opened.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aDownloadIsHandedToAViewerApp() throws Exception {
		Activity opened = Screens.open(Html96102.class).get();
		shadowOf(webView(opened)).getDownloadListener().onDownloadStart("http://localhost:8089/guide.pdf", "", "", "application/pdf", 10);
		Intent started = shadowOf(opened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost:8089/guide.pdf", started.getDataString());
		// The viewer intent carries both the URL and the MIME type the listener was given.
		assertEquals("application/pdf", started.getType());
	}

	@Test
	public void refreshReloadsThePageAndSpinsWhileItLoads() throws Exception {
		Html98371 opened = Screens.open(Html98371.class).get();
		WebView view = webView(opened);
		ShadowWebView shadow = shadowOf(view);
		assertTrue(shadowOf(opened).clickMenuItem(R.id.refresh));
		// The refresh menu item calls reload exactly once.
		assertEquals(1, shadow.getReloadInvocations());
		// refreshItem is read from the activity field; its action view stays expanded between the
		// client's page-start and page-finish callbacks.
		MenuItem refresh = opened.refreshItem;
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(view, page(Html98371.class, "/index.html"), null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(view, page(Html98371.class, "/index.html"));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() throws Exception {
		Activity opened = Screens.open(Html136762.class).get();
		WebView view = webView(opened);
		// The start page is put into history by hand, since only tap records pages.
		shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
		assertFalse(tap(opened, page(Html136762.class, "/page2.html")));
		// The first back returns to the start page and keeps the screen; the second, with no
		// history left, finishes it.
		pressBack(opened);
		assertEquals(page(Html136762.class, "/index.html"), view.getOriginalUrl());
		assertFalse(opened.isFinishing());
		pressBack(opened);
		assertTrue(opened.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// Activity acts on back at key up, after it has tracked the key down, so both events are
		// sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
