/*
 * Tests the RSS and Atom screens opened from home, and the content provider behind them. The
 * screen tests use Feeds to choose which file the server returns for a feed name, open the screen
 * with openLoaded, and poll through await until the SwipeRefreshLayout stops refreshing before
 * they read rows. restoreFeeds resets Feeds after each test, so a later test gets the default
 * files. The provider tests insert and query through the ContentResolver with RSSFeedContract URIs
 * to check deduplication, per-channel ordering and openFile.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void startServer() throws Exception {
		StandInServer.ensureStarted();
	}

	@After
	public void restoreFeeds() {
		// Undoes any Feeds.serve swap from the test, so the next test sees the default feed files.
		Feeds.reset();
	}

	// jobs, from home

	@Test
	public void rssScreenListsItsEntriesNewestFirstWithThumbnails() throws Exception {
		// the market item's thumbnail comes from an image enclosure, the others from media:thumbnail
		assertListedWithThumbnails(Rss89638.class, "Ferry timetable changes", "Market square reopens", "Lighthouse open day");
	}

	@Test
	public void atomScreenListsItsEntriesWithThumbnails() throws Exception {
		// the pruning entry's thumbnail comes from a link rel="enclosure"
		assertListedWithThumbnails(Rss90348.class, "Seed swap on Sunday", "Pruning workshop");
	}

	@Test
	public void topPullFetchesAgainAndShowsTheNewEntry() throws Exception {
		Activity screen = openLoaded(Rss89638.class);
		// Maps news.xml to news.v2.xml, so the next fetch returns the updated file, which lists
		// four entries.
		Feeds.serve("news.xml", "news.v2.xml");
		SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
		// Reads the refresh listener from SwipeRefreshLayout's private mListener field and calls
		// it directly, as a pull gesture would; this relies on that field name in the support
		// library.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// Refreshing must already be true right after onRefresh, before awaitLoaded waits for it
		// to clear.
		assertTrue(swipe.isRefreshing());
		awaitLoaded(screen);
		RecyclerView list = screen.findViewById(android.R.id.list);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Storm warning for the coast", titleAt(list, 0));
	}

	@Test
	public void feedWhoseChannelWasRenamedLoadsAgainFromTheRefreshItem() throws Exception {
		Activity screen = openLoaded(Rss89638.class);
		Feeds.serve("news.xml", "news.renamed.xml");
		// The first refresh must load the renamed channel's four entries with the newest first;
		// the second must start refreshing again and finish.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		awaitLoaded(screen);
		RecyclerView list = screen.findViewById(android.R.id.list);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Storm warning for the coast", titleAt(list, 0));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
		awaitLoaded(screen);
	}

	@Test
	public void malformedFeedShowsTheMessage() throws Exception {
		// The broken file is served before the screen opens, so the very first load fails, leaving
		// the error toast and an empty list.
		Feeds.serve("news.xml", "news.broken.xml");
		Activity screen = openLoaded(Rss89638.class);
		assertEquals(screen.getString(R.string.rss_feed_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((RecyclerView) screen.findViewById(android.R.id.list)).getAdapter().getItemCount());
	}

	@Test
	public void tappedEntryShowsItsContent() throws Exception {
		Activity screen = openLoaded(Rss89638.class);
		RecyclerView list = screen.findViewById(android.R.id.list);
		// Clicking the first row must start RSSClassicContentActivity; that same intent then
		// builds the content screen, which shows the first entry.
		list.getChildAt(0).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
		Activity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
		assertEquals("Ferry timetable changes", ((TextView) content.findViewById(R.id.title)).getText().toString());
		// Checks only for the year, so the test does not depend on the date format or time zone.
		assertTrue(((TextView) content.findViewById(R.id.date)).getText().toString().contains("2025"));
		assertEquals("From Monday the morning ferry leaves at 7:00.",
				((TextView) content.findViewById(R.id.content)).getText().toString().trim());
	}

	// the branches the jobs rest on

	@Test
	public void unreachableFeedKeepsTheStoredEntriesAndShowsTheMessage() throws Exception {
		// The first open stores the feed's two entries; after gone.atom is swapped in, the second
		// open must show a 404 toast and still list the two stored entries.
		openLoaded(Rss90348.class);
		Feeds.serve("updates.atom", "gone.atom");
		Activity screen = openLoaded(Rss90348.class);
		assertEquals(screen.getString(R.string.rss_feed_error) + " (404)", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((RecyclerView) screen.findViewById(android.R.id.list)).getAdapter().getItemCount());
	}

	@Test
	public void channelInsertsAreDeduplicated() {
		// A second insert with the same title and link returns the first row's URI and adds no
		// row.
		Uri first = insertChannel("News", "http://localhost/feed");
		assertEquals(first, insertChannel("News", "http://localhost/feed"));
		assertEquals(1, count(RSSFeedContract.ChannelUris.CONTENT_URI));
	}

	@Test
	public void entryInsertsAreDeduplicated() {
		ContentValues entry = new ContentValues();
		entry.put("title", "Without a channel");
		entry.put("guid", "g1");
		entry.put("pubdate", "2025-01-01T00:00:00Z");
		// Inserting the same guid again returns the first URI and writes the changed description
		// into that row, as the query below checks.
		Uri first = resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, entry);
		entry.put("description", "changed");
		assertEquals(first, resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, entry));
		// An entry with no guid is deduplicated too: its second insert returns the same URI,
		// leaving two rows in all.
		ContentValues noGuid = new ContentValues();
		noGuid.put("title", "No guid");
		noGuid.put("has_date", false);
		Uri second = resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, noGuid);
		assertEquals(second, resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, noGuid));
		assertEquals(2, count(RSSFeedContract.EntryUris.CONTENT_URI));
		try (Cursor cursor = resolver.query(first, new String[]{"description"}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("changed", cursor.getString(0));
		}
	}

	@Test
	public void entriesListHoldsOneChannelNewestFirst() {
		// LIST_URI with a channel id appended returns only that channel's rows, newest pubdate
		// first: the other channel's newer entry is left out, and old, new and middle, inserted
		// out of order, come back as new, middle, old.
		long news = ContentUris.parseId(insertChannel("News", "http://localhost/news"));
		long other = ContentUris.parseId(insertChannel("Other", "http://localhost/other"));
		insertEntry(news, "old", "2024-12-31T23:00:00Z", "");
		insertEntry(other, "elsewhere", "2025-02-01T00:00:00Z", "");
		insertEntry(news, "new", "2025-01-02T00:00:00Z", "");
		insertEntry(news, "middle", "2025-01-01T00:00:00Z", "");
		try (Cursor cursor = resolver.query(ContentUris.withAppendedId(RSSFeedContract.EntryUris.LIST_URI, news),
				new String[]{"title"}, null, null, null)) {
			StringBuilder titles = new StringBuilder();
			while (cursor.moveToNext()) {
				titles.append(cursor.getString(0)).append(' ');
			}
			assertEquals("new middle old ", titles.toString());
		}
	}

	@Test
	public void openFileReadsTheEntrysThumbnailFile() throws Exception {
		Uri withThumb = insertEntry(1, "pictured", "2025-01-01T00:00:00Z", "http://localhost/a.png");
		Uri withoutThumb = insertEntry(1, "plain", "2025-01-01T00:00:00Z", "");
		// The _data column names the entry's thumbnail path, ending in thumb_<id>.bmp; two bytes
		// written there must come back through openInputStream on the entry URI.
		try (Cursor cursor = resolver.query(withThumb, new String[]{"_data"}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertTrue(cursor.getString(0).endsWith("thumb_" + ContentUris.parseId(withThumb) + ".bmp"));
			try (FileOutputStream out = new FileOutputStream(cursor.getString(0))) {
				out.write(new byte[]{7, 8});
			}
		}
		try (InputStream in = resolver.openInputStream(withThumb)) {
			assertEquals(7, in.read());
			assertEquals(8, in.read());
		}
		// An entry with an empty thumb has no file, so opening it must throw
		// FileNotFoundException; the fail call runs only if the stream opens.
		try (InputStream in = resolver.openInputStream(withoutThumb)) {
			fail("no file for an entry without a thumbnail");
		} catch (FileNotFoundException expected) {
			// expected
		}
		try {
			// The entry list URI is rejected with an IllegalArgumentException that carries the
			// provider's exact message.
			resolver.openInputStream(RSSFeedContract.EntryUris.CONTENT_URI);
			fail("openFile on the entry list");
		} catch (IllegalArgumentException expected) {
			assertEquals("openFile only supported for entry id", expected.getMessage());
		}
	}

	private Activity openLoaded(Class<? extends Activity> screen) throws Exception {
		Activity activity = Screens.open(screen).get();
		awaitLoaded(activity);
		return activity;
	}

	private static void awaitLoaded(final Activity screen) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Loaded means the swipe layout is no longer refreshing.
				return !((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing();
			}
		});
	}

	private void assertListedWithThumbnails(Class<? extends Activity> screen, String... titles) throws Exception {
		RecyclerView list = openLoaded(screen).findViewById(android.R.id.list);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], titleAt(list, i));
		}
		// Titles are checked first; thumbnails arrive later, so they are polled separately.
		awaitThumbnails(list, titles.length);
	}

	private static void awaitThumbnails(final RecyclerView list, final int count) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < count; i++) {
					// Each of the first count rows must show a BitmapDrawable in its thumb view;
					// any other drawable, or none, counts as not loaded yet.
					if (!(((ImageView) list.getChildAt(i).findViewById(R.id.thumb)).getDrawable() instanceof BitmapDrawable)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 400 times; each round advances the main looper clock by 20 ms and sleeps 10
		// ms of real time so background threads can progress, which caps the wait at about 4 s of
		// real time and 8 s of looper time.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		// One more idle runs work posted during the last round, then the condition is asserted, so
		// a timeout fails the test instead of passing silently.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(done.call());
	}

	private static String titleAt(RecyclerView list, int position) {
		// Uses getChildAt, so position is a child index among laid-out rows and matches the
		// adapter position only while the list starts at the top.
		return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	private Uri insertChannel(String title, String link) {
		ContentValues channel = new ContentValues();
		channel.put("title", title);
		channel.put("link", link);
		return resolver.insert(RSSFeedContract.ChannelUris.CONTENT_URI, channel);
	}

	private Uri insertEntry(long channelId, String title, String pubdate, String thumb) {
		ContentValues entry = new ContentValues();
		entry.put("channel_id", channelId);
		entry.put("title", title);
		entry.put("pubdate", pubdate);
		entry.put("thumb", thumb);
		return resolver.insert(RSSFeedContract.EntryUris.CONTENT_URI, entry);
	}

	/**
	 * Counts the rows returned by a query with no selection.
	 */
	private int count(Uri uri) {
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}
}
