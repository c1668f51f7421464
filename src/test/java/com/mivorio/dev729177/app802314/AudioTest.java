/*
 * Robolectric tests of the Audio473382 screen together with its player, SoundboardService, and the
 * download cache, AudioCacheService: the track list and its saved podcast episodes, playback
 * controls and repeat, the track-info dialog for each kind of track, and caching, removing and
 * failed downloads. Each helper that acts on the screen then calls Host.runServices(), so the
 * started services have done their work before the next assertion, and awaitTasks() also waits for
 * background tasks. leave() tears down any screen a test opened.
 */
package com.mivorio.dev729177.app802314;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private static final String P = "com.mivorio.dev729177.app802314.";
	/**
	 * Chime, row 2 of the list; the cache tests download it and look its cached file up by this
	 * URL.
	 */
	private static final String CHIME = "http://localhost:" + StandInServer.PORT + "/audio/chime.wav";
	private ActivityController<Audio473382> screen;

	@Before
	public void setUp() throws Exception {
		StandInServer.ensureStarted();
		Host.install();
	}

	@After
	public void leave() {
		// screen stays null when a test fails before opening it.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	private Audio473382 open() throws Exception {
		screen = Screens.open(Audio473382.class);
		Host.runServices();
		return screen.get();
	}

	private void tap(int id) throws Exception {
		screen.get().findViewById(id).performClick();
		Host.runServices();
	}

	private static SoundboardService player() throws Exception {
		return Host.service(SoundboardService.class);
	}

	private static String rowState(Audio473382 activity, int position) {
		return ((TextView) Screens.row(activity, position).findViewById(R.id.row_state)).getText().toString();
	}

	/** Long-presses a row and taps the entry of the group in the track menu that opens. */
	private void chooseFromTrackMenu(int position, int group) {
		Screens.row(screen.get(), position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				// Runs the click's handler on the main looper before the caller goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no entry of group " + group + " in the menu of row " + position);
	}

	/** Runs the services and waits for the screen's and the cache's background tasks. */
	private static void awaitTasks() throws Exception {
		Host.runServices();
		// SERIAL_EXECUTOR runs tasks one at a time in the order queued, so the marker ends only
		// after every task queued before it; get throws TimeoutException after 10 seconds instead
		// of hanging.
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(10, TimeUnit.SECONDS);
		// Runs the services again for the work those tasks' results started.
		Host.runServices();
	}

	/** Opens the screen and the track info of a row; the texts the dialog shows. */
	private List<String> openTrackInfo(int position) throws Exception {
		open();
		chooseFromTrackMenu(position, 6);
		awaitTasks();
		return trackInfo();
	}

	/** The texts of the track-info dialog's title and of the sections it shows. */
	private static List<String> trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView text = dialog.findViewById(id);
			// Only visible sections are kept, so the sections the dialog hid show in the list's
			// length.
			if (text.getVisibility() == View.VISIBLE) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/** Opens the screen and has the cache download Chime (row 2) through its track menu. */
	private Audio473382 openWithChimeCached() throws Exception {
		Audio473382 activity = open();
		chooseFromTrackMenu(2, 12);
		awaitTasks();
		return activity;
	}

	private static AudioCacheService cache() throws Exception {
		return Host.service(AudioCacheService.class);
	}

	/** Playing the track from its URL fails, so only its downloaded file can play. */
	private static void noNetworkPlaybackOf(String uri) {
		// Registers an IOException that ShadowMediaPlayer throws when that URL is set as the data
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no network"));
	}

	private static void playToTheEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
	}

	@Test
	public void listsItsTracks() throws Exception {
		Audio473382 activity = open();
		// The eight tracks in list order, and each row's description under its title.
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds, Gong, Quiet radio]", Screens.titles(activity).toString());
		assertEquals("A short bell", ((TextView) Screens.row(activity, 0).findViewById(R.id.row_description)).getText().toString());
	}

	@Test
	public void podcastEpisodesAreSavedLoadedOnTheNextStartAndExpandedOnRefresh() throws Exception {
		open();
		File saved = screen.get().getFileStreamPath("Audio473382_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio473382_PlaylistManager.readStatus(screen.get()));
		// The file is edited only after the screen is gone and the services have run, and the next
		// open shows the edited title, so it read this copy.
		screen.pause().stop().destroy();
		Host.runServices();
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Birds\"", "\"Birds, as saved\"").getBytes(StandardCharsets.UTF_8));

		Audio473382 activity = open();
		// The second open shows the saved title, so it loaded the file instead of expanding the
		// feed again; refresh expands it and the feed's title returns.
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds, as saved, Gong, Quiet radio]", Screens.titles(activity).toString());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds, Gong, Quiet radio]", Screens.titles(activity).toString());
	}

	@Test
	public void tappingATrackPlaysItAndMarksItsRow() throws Exception {
		Audio473382 activity = open();
		Screens.row(activity, 0).performClick();
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Bell", player().getCurrentItem().title);
		View row = Screens.row(activity, 0);
		assertTrue(row.isSelected());
		assertEquals(activity.getString(R.string.audio_state_playing),
				((TextView) row.findViewById(R.id.row_state)).getText().toString());
		assertFalse(Screens.row(activity, 1).isSelected());

		// The foreground notification's tap reopens this screen with fromNotification set.
		Notification notification = shadowOf(player()).getLastForegroundNotification();
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio473382.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void controlsPlayPauseStopPreviousAndNext() throws Exception {
		Audio473382 activity = open();
		Screens.row(activity, 0).performClick();
		Host.runServices();
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Bell", player().getCurrentItem().title);
		tap(R.id.next);
		assertEquals("Click", player().getCurrentItem().title);
		tap(R.id.prev);
		assertEquals("Bell", player().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
	}

	@Test
	public void repeatModeDecidesWhatPlaysAfterATrackEnds() throws Exception {
		Audio473382 activity = open();
		Screens.row(activity, 0).performClick();
		Host.runServices();
		// Trace: with repeat off Bell ends and playback stops; one tap on the repeat indicator
		// gives ONE_TRACK and Bell plays again after ending; a second tap gives ALL_TRACKS and
		// Bell's end moves on to Click.
		playToTheEnd();
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());

		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		Screens.row(activity, 0).performClick();
		Host.runServices();
		playToTheEnd();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Bell", player().getCurrentItem().title);

		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		playToTheEnd();
		assertEquals("Click", player().getCurrentItem().title);
	}

	@Test
	public void leavingTheScreenStopsPlayback() throws Exception {
		Audio473382 activity = open();
		Screens.row(activity, 0).performClick();
		Host.runServices();
		// Pausing the screen alone is enough to stop the player.
		screen.pause();
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheErrorOnTheScreen() throws Exception {
		// Setting Chime's URL as data source throws, so the play fails, the player ends Stopped
		// and the title line shows the unable-to-play text with the track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/audio/chime.wav"), new IOException("gone"));
		Audio473382 activity = open();
		Screens.row(activity, 2).performClick();
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertEquals(activity.getString(R.string.unable_to_play_track, "Chime"),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Rows 0 and 2 show title, artist, album, year and description; the tags are read from the
		// asset's file and from the remote file at Chime's URL.
		assertEquals(Arrays.asList("Bell", "Ana Costa", "Small Sounds", "2019", "A short bell"), openTrackInfo(0));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
		assertEquals(Arrays.asList("Chime", "Nightfall", "Wind Chimes", "2021", "A chime from the web"), openTrackInfo(2));
	}

	@Test
	public void trackInfoOfAStreamShowsItsServersStatus() throws Exception {
		// A stream shows three sections: its title with a status line after a blank line, the
		// server's status block, and its description; artist, album and year stay hidden.
		List<String> info = openTrackInfo(3);
		assertEquals(3, info.size());
		assertTrue(info.get(0), info.get(0).matches("Stand-in radio\\n\\n\\S.*"));
		assertTrue(info.get(1), info.get(1).matches("Online\\nListeners: \\d+ \\(\\d+ unique\\)\\nPeak listeners: \\d+\\nMax listeners: 32\\nBitrate: 16 kbps"));
		assertEquals("A live stream", info.get(2));
	}

	@Test
	public void aStreamWithoutStatusShowsItsInfoWithoutAndIsNotAskedAgain() throws Exception {
		// Row 7's server gives no status, so only the title and description show.
		List<String> info = Arrays.asList("Quiet radio", "A live stream whose server gives no status");
		assertEquals(info, openTrackInfo(7));
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Background tasks wait now, so a status fetch started for the second look would still be on.
		CountDownLatch held = new CountDownLatch(1);
		// This task blocks the serial executor until held is counted down, so a task queued during
		// the second look cannot finish before the assertion.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			chooseFromTrackMenu(7, 6);
			// trackInfoTask is null while the executor is blocked, so the second look started no
			// status fetch, yet its dialog shows the same texts as the first.
			assertNull(screen.get().trackInfoTask);
		} finally {
			// Counted down in finally so the executor is freed even when the assertion fails.
			held.countDown();
		}
		assertEquals(info, trackInfo());
	}

	@Test
	public void playAndCacheDownloadsTheTrackThenPlaysItsFile() throws Exception {
		// URL playback fails here, so Playing proves the downloaded file is what plays; the row
		// joins both states with " · ".
		noNetworkPlaybackOf(CHIME);
		Audio473382 activity = open();
		chooseFromTrackMenu(2, 11);
		awaitTasks();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Chime", player().getCurrentItem().title);
		assertEquals(activity.getString(R.string.audio_state_playing) + " · " + activity.getString(R.string.audio_cache_cached), rowState(activity, 2));
	}

	@Test
	public void cacheDownloadsTheTrackAndItsRowShowsIt() throws Exception {
		Audio473382 activity = open();
		chooseFromTrackMenu(2, 12);
		// Checked before awaitTasks, while the download is still queued or running.
		assertEquals(activity.getString(R.string.audio_cache_downloading), rowState(activity, 2));
		awaitTasks();
		assertEquals(activity.getString(R.string.audio_cache_cached), rowState(activity, 2));
		// The cached file has the served file's size, and caching alone leaves the player stopped.
		assertEquals(new File("stubs/host/data/audio/chime.wav").length(), new File(cache().getCachedPath(CHIME)).length());
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
	}

	@Test
	public void aCachedTrackPlaysFromItsFile() throws Exception {
		Audio473382 activity = openWithChimeCached();
		// Set after caching, so the download succeeded but playing the URL would fail.
		noNetworkPlaybackOf(CHIME);
		Screens.row(activity, 2).performClick();
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
	}

	@Test
	public void removeDeletesTheFileAndTheRowShowsTheTrackUncached() throws Exception {
		Audio473382 activity = openWithChimeCached();
		File file = new File(cache().getCachedPath(CHIME));
		chooseFromTrackMenu(2, 19);
		awaitTasks();
		assertFalse(file.exists());
		// After removing, the row's state text is empty rather than cached.
		assertEquals("", rowState(activity, 2));
	}

	@Test
	public void theCachedTrackIsStillKnownAfterARestart() throws Exception {
		openWithChimeCached();
		screen.pause().stop().destroy();
		Host.runServices();
		// Host.install() runs again, and a fresh screen still shows Chime cached with its file on
		// disk, so the cache state outlasts the restart.
		Host.install();
		Audio473382 activity = open();
		assertEquals(activity.getString(R.string.audio_cache_cached), rowState(activity, 2));
		assertTrue(new File(cache().getCachedPath(CHIME)).exists());
	}

	@Test
	public void aDownloadTheServerRefusesEndsInTheErrorAndItsRowShowsIt() throws Exception {
		Audio473382 activity = open();
		List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		// Row 6, Gong, which the server answers with 404 Not Found; exactly one ERROR broadcast
		// names the URL and the HTTP status, and the row shows the error state.
		chooseFromTrackMenu(6, 12);
		awaitTasks();
		assertEquals(1, errors.size());
		assertEquals("http://localhost:" + StandInServer.PORT + "/audio/gong.wav", errors.get(0).getStringExtra(P + "extra.FILE"));
		assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(activity.getString(R.string.audio_cache_error), rowState(activity, 6));
	}
}
