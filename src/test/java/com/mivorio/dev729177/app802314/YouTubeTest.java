/*
 * Exercises the video list screens and YouTubeLoader against a local server on port 8089. Screen
 * tests open an activity, wait until the swipe container stops refreshing, then read the adapter's
 * count and the first row's title. The pull tests feed synthesized touch drags to the top and
 * bottom refresh layouts. Loader tests call the load methods directly and either count the rows
 * stored in the videos content provider for one channel id or read the error message with its
 * numeric code.
 */
package com.mivorio.dev729177.app802314;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
	@Before
	public void startServer() throws Exception {
		StandInServer.ensureStarted();
	}

	/**
	 * Returns only once the first load is over, so callers can count rows straight away.
	 */
	private static <T extends YouTubeActivityBase> T openLoaded(Class<T> screen) throws Exception {
		T activity = Screens.open(screen).get();
		waitForLoad(activity);
		return activity;
	}

	private static void waitForLoad(YouTubeActivityBase activity) throws InterruptedException {
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		// Loading runs off the main thread, so the loop sleeps 20 ms between idles to let results
		// reach the main looper. It gives up after ten seconds and then fails with "still
		// loading".
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (swipe.isRefreshing() && System.currentTimeMillis() < end);
		assertFalse("still loading", swipe.isRefreshing());
	}

	private static String firstTitle(YouTubeActivityBase activity) {
		// Reads the first attached child, which is row 0 only while the list is scrolled to the
		// top.
		return ((TextView) activity.recyclerView.getChildAt(0).findViewById(R.id.title)).getText().toString();
	}

	private static int count(YouTubeActivityBase activity) {
		return activity.recyclerView.getAdapter().getItemCount();
	}

	/** A finger put down at fromY and lifted at toY, moving in steps. */
	private static void drag(View view, float fromY, float toY) {
		// All events share one down time; the ten moves are 10 ms apart, and the lift comes 120 ms
		// after the down.
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// From 20 to 400 each step adds (400 - 20) / 10 = 38, so the first move lands at 58
			// and the tenth at 400.
			float y = fromY + (toY - fromY) * i / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void screensShowTheVideosOfTheirFeeds() throws Exception {
		// openLoaded waits for each screen in turn, so the three loads never overlap.
		YouTubeActivityBase search = openLoaded(Youtube173948.class);
		assertEquals(2, count(search));
		assertEquals("Pea and mint soup", firstTitle(search));
		YouTubeActivityBase playlist = openLoaded(Youtube173952.class);
		assertEquals(2, count(playlist));
		assertEquals("Garlic flatbread", firstTitle(playlist));
		YouTubeActivityBase channel = openLoaded(Youtube177347.class);
		assertEquals(6, count(channel));
		assertEquals("Mountain hut weekend", firstTitle(channel));
	}

	@Test
	public void topPullReloadsTheFeed() throws Exception {
		YouTubeActivityBase screen = openLoaded(Youtube173951.class);
		assertEquals(3, count(screen));
		// Deleting the stored videos first makes the final count of 3 come from the reload and not
		// from the rows already there.
		screen.getContentResolver().delete(YouTubeContract.Videos.CONTENT_URI, null, null);
		SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
		// A downward drag of 380 pixels from near the top; the next assertion relies on this
		// starting a refresh.
		drag(swipe, 20, 400);
		assertTrue(swipe.isRefreshing());
		// Robolectric runs the spinner's animation but not View.onAnimationEnd, where the library
		// tells its listener; call that end as a drawn frame would.
		Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
		circle.setAccessible(true);
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(circle.get(swipe));
		waitForLoad(screen);
		assertEquals(3, count(screen));
	}

	@Test
	public void bottomPullAddsTheNextPage() throws Exception {
		YouTubeActivityBase screen = openLoaded(Youtube173944.class);
		// The first load fills 50 rows.
		assertEquals(50, count(screen));
		// The list is scrolled to the last of the 50 rows before the upward drag on the bottom
		// layout.
		screen.recyclerView.scrollToPosition(49);
		shadowOf(Looper.getMainLooper()).idle();
		BottomSwipeRefreshLayout bottom = screen.findViewById(R.id.bottom_swipe_container);
		drag(bottom, 400, 20);
		// refreshing is the bottom layout's own field, read directly.
		assertTrue(bottom.refreshing);
		waitForLoad(screen);
		// One more page of 10 is added: 50 + 10 = 60.
		assertEquals(60, count(screen));
		// Letting 400 ms of looper time pass gives the bottom layout time to end its refresh
		// before refreshing is checked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(bottom.refreshing);
	}

	@Test
	public void refusedKeyAndUnknownPlaylistShowTheErrorWithItsCode() throws Exception {
		openLoaded(Youtube177352.class);
		// The screens show the loader's message in a toast, with 53 for a refused key and 54 for
		// an unknown playlist.
		assertEquals("The videos could not be loaded (53)", ShadowToast.getTextOfLatestToast());
		openLoaded(Youtube177351.class);
		assertEquals("The videos could not be loaded (54)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAVideoOpensItsWatchPage() throws Exception {
		YouTubeActivityBase screen = openLoaded(Youtube173953.class);
		screen.recyclerView.getChildAt(0).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Tapping the first row starts a view intent for the watch page of that row's video id.
		assertEquals("https://www.youtube.com/watch?v=tn000000006", intent.getDataString());
	}

	/**
	 * Every loader request goes under this local API root, and KEY is appended to the queries that
	 * should carry a key.
	 */
	private static final String API = "http://localhost:8089/youtube/v3/";
	private static final String KEY = "&key=AIzaSyStandIn-mivorio-0001";

	/**
	 * Counts the stored videos for one channel id; try-with-resources closes the cursor.
	 */
	private static int rows(ContentResolver resolver, long channelId) {
		try (Cursor cursor = resolver.query(YouTubeContract.Videos.CONTENT_URI, null, "channel_id=?",
				new String[] {String.valueOf(channelId)}, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void loaderPagesUpToItsMaximumAndLoadsMoreTenAtATime() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		Uri garden = Uri.parse(API + "search?q=garden" + KEY);
		// Channel id 7 keys both the stored rows and the per-channel maximum.
		YouTubeLoader loader = new YouTubeLoader(context);
		// 61 videos match; a full load stops at the 50 item maximum.
		assertTrue(loader.loadSearchResults(garden, 7, resolver, false));
		assertEquals(50, rows(resolver, 7));
		// Passing true asks for more, so one page of 10 is added and the count goes from 50 to 60,
		// although 61 match.
		assertTrue(loader.loadSearchResults(garden, 7, resolver, true));
		assertEquals(60, rows(resolver, 7));
		// Loading more raised the maximum, so a full reload now fetches 60 in two pages.
		assertEquals(60, YouTubeLoader.getMaxItems(context, 7));
		// With every row deleted, the count after the full reload shows how many that reload
		// fetched.
		resolver.delete(YouTubeContract.Videos.CONTENT_URI, null, null);
		assertTrue(loader.loadSearchResults(garden, 7, resolver, false));
		assertEquals(60, rows(resolver, 7));
	}

	@Test
	public void loaderReportsEachFailureWithItsCode() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		YouTubeLoader loader = new YouTubeLoader(context);
		// The code tells the failure apart: 52 for no key, 53 for a refused key, 54 for an unknown
		// playlist and 55 for an unknown channel user.
		assertFalse(loader.loadSearchResults(Uri.parse(API + "search?q=garden"), 8, resolver, false));
		assertEquals("The videos could not be loaded (52)", loader.errorMessage);
		assertFalse(loader.loadSearchResults(Uri.parse(API + "search?q=garden&key=nokey"), 8, resolver, false));
		assertEquals("The videos could not be loaded (53)", loader.errorMessage);
		assertFalse(loader.loadPlaylistItems(Uri.parse(API + "playlistItems?playlistId=PLnone" + KEY), 8, resolver, false));
		assertEquals("The videos could not be loaded (54)", loader.errorMessage);
		assertFalse(loader.loadUploadsFromChannel(Uri.parse(API + "channels?forUsername=nobody" + KEY), 8, resolver, false));
		assertEquals("The videos could not be loaded (55)", loader.errorMessage);
		// An error reply that is not the API's JSON (here the server's own 404 page) is code 99.
		loader.youtubeService = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), null)
				.setRootUrl("http://localhost:8089/elsewhere/").setApplicationName("test").build();
		// With the root URL moved, the request reaches a path where the server answers with its
		// own 404 page.
		assertFalse(loader.loadSearchResults(Uri.parse(API + "search?q=garden" + KEY), 8, resolver, false));
		assertEquals("The videos could not be loaded (99)", loader.errorMessage);
	}
}
