/*
 * Checks the two metadata fetch tasks. MetadataFetchTask2 parses a stream server's status line and
 * reports it to a callback with two methods, while MetadataFetchTask reads tags through
 * MediaMetadataRetriever and reports them to either callback shape. Every callback appends to the
 * shared calls list, and each test asserts on that list in the order the callbacks ran.
 */
package com.mivorio.dev729177.app802314;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Callbacks record into this list; run() waits for each task and for its posted results before
	 * the next step, so the entries keep call order.
	 */
	private final List<Object> calls = new ArrayList<>();

	@Test
	public void statusLineRules() {
		// The status line is seven comma-separated fields in the page body, and the title keeps
		// its own commas: in this example, "Bach, J. S. - Air, Suite 3" survives whole after the
		// six numbers.
		ShoutcastInfo info = MetadataFetchTask2.parse("<HTML><body>3,1,5,32,2,128,Bach, J. S. - Air, Suite 3</body></html>");
		assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128, "Bach, J. S. - Air, Suite 3"), Arrays.asList(info.currentListeners,
				info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
		// Fewer than seven fields gives null.
		assertNull(MetadataFetchTask2.parse("3,1,5,32"));
		// A non-number in a numeric field also gives null.
		assertNull(MetadataFetchTask2.parse("<html><title>SHOUTcast Administrator</title>1,x,5,32,2,128,Song</html>"));
	}

	@Test
	public void streamStatusThenFailureGivesErrorAndEmpty() throws Exception {
		StandInServer.ensureStarted();
		MetadataFetchTask2.MetadataCallback callback = new MetadataFetchTask2.MetadataCallback() {
			@Override
			public void onShoutcastInfo(ShoutcastInfo info) {
				calls.add(info);
			}

			@Override
			public void onMetadataError(String url, int code) {
				calls.add(url + " " + code);
			}
		};
		run(new MetadataFetchTask2(callback), "http://localhost:" + StandInServer.PORT + "/stream");
		ShoutcastInfo info = (ShoutcastInfo) calls.remove(0);
		// The first run reports status 1 and bitrate 16 with a non-empty title.
		assertEquals(Arrays.asList(1, 16, true), Arrays.asList(info.status, info.bitrate, info.getSongTitle().length() > 0));
		String noStatusPage = "http://localhost:" + (StandInServer.PORT + 1) + "/stream";
		run(new MetadataFetchTask2(callback), noStatusPage);
		// A failed fetch calls both callbacks: first onMetadataError with the URL and code -3,
		// then onShoutcastInfo with ShoutcastInfo.empty().
		assertEquals(Arrays.asList(noStatusPage + " -3", ShoutcastInfo.empty()), calls);
	}

	@Test
	public void tagsReachEachCallbackShape() throws Exception {
		String url = "http://localhost:" + StandInServer.PORT + "/tagged.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The four-argument callback takes title, album, artist and year in that order, and the
		// expected list follows that order.
		run(new MetadataFetchTask((title, album, artist, year) -> calls.addAll(Arrays.asList(title, album, artist, year))), url);
		run(new MetadataFetchTask((TrackInfoCallback) info -> calls.addAll(Arrays.asList(info.artist, info.album, info.year))), url);
		// For the untagged address the info passed is null, and calls::add records it as the final
		// entry.
		run(new MetadataFetchTask((TrackInfoCallback) calls::add), url + "?untagged");
		assertEquals(Arrays.asList("Title", "Album", "Artist", "1999", "Artist", "Album", "1999", null), calls);
	}

	/**
	 * get waits up to ten seconds for the background work, then idling the main looper delivers
	 * the results the task posted, so the callbacks have run before run() returns.
	 */
	private static void run(TrackInfoTask task, String url) throws Exception {
		task.execute(url);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
