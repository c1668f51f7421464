/*
 * Drives AudioCacheService under Robolectric through whole download and index cycles. setUp
 * registers a local receiver for the two outcome broadcasts before the service is created. Each
 * test calls the service, runs the IntentService it started, and idles the main looper so the
 * broadcasts land in the shared broadcasts list. The controller and cache fields always hold the
 * latest service, which tearDown destroys before unregistering the receiver. Tests that fetch over
 * HTTP call StandInServer.ensureStarted first, so the localhost URLs resolve.
 */
package com.mivorio.dev729177.app802314;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService with its downloader, loader and saver, run as the device runs them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Package prefix; every broadcast action and extra key checked below is this prefix plus a
	 * suffix, e.g. P + "extra.FILE".
	 */
	private static final String P = "com.mivorio.dev729177.app802314.";
	/**
	 * downloadEndsInTheCachedFile expects the cached copy of this URL to match the length of
	 * stubs/host/data/cache/track.wav.
	 */
	private static final String TRACK = "http://localhost:" + StandInServer.PORT + "/cache/track.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread by receiver; tests read index 0, so the first broadcast after
	 * runStartedService is the one checked.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		// Only the two outcome actions pass. CATEGORY_DEFAULT is added because an intent matches
		// only if every category it carries is in the filter.
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(P + "AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startCache();
	}

	@After
	public void tearDown() {
		// Destroys whichever service controller holds now, including the one a restart test built
		// with startCache.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void startCache() {
		// create runs onCreate only and delivers no start command, so tests call the service's
		// methods directly on the instance.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	/** Runs the service started next (an IntentService) and lets the main thread take its broadcasts. */
	private static void runStartedService() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The class comes from the intent's component, so this runs whichever IntentService the
		// cache queued; asSubclass throws if it is not an IntentService.
		Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		// create, handleIntent and destroy run onHandleIntent on the test thread, so the work has
		// finished when this line returns.
		Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
		// Local broadcasts are delivered through the main looper, so idling it is what moves them
		// into broadcasts before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadEndsInTheCachedFile() throws Exception {
		StandInServer.ensureStarted();
		assertTrue(cache.download(TRACK));
		runStartedService();
		assertEquals(P + "AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
		assertTrue(cache.isCached(TRACK));
		// Compares the served file's length with the cached file named by the item's fileName, so
		// a truncated download fails here.
		assertEquals(new File("stubs/host/data/cache/track.wav").length(), new File(cache.getFilePath(cache.getCacheItem(TRACK).fileName)).length());
		// Once the download has ended, the service must have left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void refusedMimeTypeEndsInTheError() throws Exception {
		StandInServer.ensureStarted();
		String page = "http://localhost:" + StandInServer.PORT + "/cache/page.html";
		cache.download(page);
		runStartedService();
		Intent error = broadcasts.get(0);
		assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		// The exact message text is asserted, including the refused type.
		assertEquals("Unacceptable MIME type: text/html", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		// No partial file may remain at the path the cache would use for the page.
		assertFalse(new File(cache.getCachedPath(page)).exists());
	}

	@Test
	public void aDownloadThatFailsAfterAnotherListIsChosenStillEnds() throws Exception {
		StandInServer.ensureStarted();
		// Selecting an index file queues a service too; it is run first so the download below
		// starts against index a.
		cache.selectFile("CacheTest_a.dat");
		runStartedService();
		String page = "http://localhost:" + StandInServer.PORT + "/cache/page.html";
		cache.download(page);
		// Switches to index b while the page download is pending; the failed download must still
		// broadcast ERROR, leave the foreground and stop counting as pending.
		cache.selectFile("CacheTest_b.dat");
		runStartedService();
		assertEquals(P + "AudioCache.broadcast.ERROR", broadcasts.get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertFalse(cache.isPending(page));
	}

	@Test
	public void indexIsKnownAgainAfterARestart() throws Exception {
		String name = "CacheTest_cache.dat";
		cache.selectFile(name);
		runStartedService();
		// Puts TRACK into the index as a locked, downloaded entry at the path newPath gives,
		// without any real download.
		String path = cache.cacheMap.newPath(TRACK);
		cache.cacheMap.setPath(TRACK, path);
		cache.setLocked(TRACK, true);
		cache.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
		controller.destroy();
		// Expects the shutdown to have queued a service start; with none, getNextStartedService
		// returns null and the run fails on getComponent.
		runStartedService();
		AudioCacheService.registerCacheMap(name, null);
		startCache();
		cache.selectFile(name);
		runStartedService();
		// The restarted service, after selecting the same file, must report the path and state set
		// before destroy.
		assertTrue(cache.isCached(TRACK));
		assertEquals(path, cache.getCachedPath(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
	}

	@Test
	public void noNotificationStaysWhenADownloadCannotStart() {
		// With no active network, download must return false at once and never post a foreground
		// notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(TRACK));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void cachedTrackAskedToDownloadThenPlayPlays() throws Exception {
		// An empty file at the index path, locked, makes TRACK count as present before any
		// download.
		String path = cache.cacheMap.newPath(TRACK);
		new File(path).getParentFile().mkdirs();
		new File(path).createNewFile();
		cache.cacheMap.setPath(TRACK, path);
		cache.setLocked(TRACK, true);
		Intent play = new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName());
		// For the cached track, startDownload must fire the PLAY PendingIntent straight away
		// rather than show a foreground notification.
		assertTrue(cache.startDownload(TRACK, false, true, PendingIntent.getService(app, 1, play, 0)));
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}
}
