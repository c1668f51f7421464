/*
 * Checks HomeActivity's list under Robolectric: the first row opens Html95843 under its own title,
 * the last row is the Market251737 entry that starts a market link, and Up from a screen starts
 * home again and finishes. marketLinkFormsFallBackToTheWeb runs Market251737.runIntent with only a
 * browser installed and one string resource swapped per call, and checks the web URL each sublink
 * turns into. findList reaches the ListView as the first child of the content view.
 */
package com.mivorio.dev729177.app802314;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void marketEntryOpensThePlayLink() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = findList(home);
		// The market entry is expected as the last row, so any new row has to go above it.
		int last = list.getAdapter().getCount() - 1;
		assertEquals(home.getString(R.string.Market251737_title), list.getAdapter().getItem(last));
		// The click passes a null view, with last as both the position and the id.
		list.performItemClick(null, last, last);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The market link carries this app's own package id.
		assertEquals("market://details?id=com.mivorio.dev729177.app802314", intent.getDataString());
	}

	/** With no store app, each Google Play link form opens its web link in the browser. */
	@Test
	public void marketLinkFormsFallBackToTheWeb() {
		// A made-up browser activity takes http and https VIEW intents. With checkActivities on, a
		// start that nothing resolves throws, so the market scheme fails and the code must use the
		// web link.
		Application app = RuntimeEnvironment.getApplication();
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(app).checkActivities(true);
		// Each sublink maps to a web URL: details and developer use http, dev uses https, and
		// other sublinks such as books leave out the apps segment.
		assertEquals("http://play.google.com/store/apps/details?id=p", openStore(app, "details?id=p"));
		assertEquals("http://play.google.com/store/apps/developer?id=d", openStore(app, "developer?id=d"));
		assertEquals("https://play.google.com/store/apps/dev?id=1", openStore(app, "dev?id=1"));
		assertEquals("http://play.google.com/store/books", openStore(app, "books"));
	}

	/**
	 * Runs Market251737 with R.string.Market251737_sublink replaced by sublink, and returns the
	 * data of the activity it started.
	 */
	private static String openStore(Application app, final String sublink) {
		Resources base = app.getResources();
		// Only the sublink id is overridden; every other id reads the real resources.
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market251737_sublink ? sublink : super.getString(id);
			}
		};
		final Context appContext = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
		// The outer wrapper hands out appContext as its application context, whose resources carry
		// the swapped string, while starts still go through app.
		new Market251737().runIntent(new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return appContext;
			}
		});
		// Starts made through any of the wrappers reach app, so the started activity is read from
		// app's shadow.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void homeListsAndOpensAScreen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = findList(home);
		assertEquals(home.getString(R.string.Html95843_activity_title), list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Html95843.class.getName(), intent.getComponent().getClassName());
		// Builds the screen from home's intent to check the title it shows.
		Html95843 screen = Robolectric.buildActivity(Html95843.class, intent).setup().get();
		assertEquals(home.getString(R.string.Html95843_activity_title), screen.getTitle());
	}

	@Test
	public void upFromAScreenReturnsToHome() throws Exception {
		Html95843 screen = Screens.open(Html95843.class).get();
		// Up is the android.R.id.home menu item; it must start HomeActivity and finish the screen.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	static ListView findList(HomeActivity home) {
		// The list is the first child of the activity's content frame.
		return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}
}
