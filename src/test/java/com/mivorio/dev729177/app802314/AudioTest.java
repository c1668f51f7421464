package com.mivorio.dev729177.app802314;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private ActivityController<Audio473382> screen;

	@Before
	public void setUp() throws Exception {
		StandInServer.ensureStarted();
		Host.install();
	}

	@After
	public void leave() {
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

	private static void playToTheEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
	}

	@Test
	public void listsItsTracks() throws Exception {
		Audio473382 activity = open();
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds]", Screens.titles(activity).toString());
		assertEquals("A short bell", ((TextView) Screens.row(activity, 0).findViewById(R.id.row_description)).getText().toString());
	}

	@Test
	public void podcastEpisodesAreSavedLoadedOnTheNextStartAndExpandedOnRefresh() throws Exception {
		open();
		File saved = screen.get().getFileStreamPath("Audio473382_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio473382_PlaylistManager.readStatus(screen.get()));
		screen.pause().stop().destroy();
		Host.runServices();
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("\"Birds\"", "\"Birds, as saved\"").getBytes(StandardCharsets.UTF_8));

		Audio473382 activity = open();
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds, as saved]", Screens.titles(activity).toString());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds]", Screens.titles(activity).toString());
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
		screen.pause();
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheErrorOnTheScreen() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/audio/chime.wav"), new IOException("gone"));
		Audio473382 activity = open();
		Screens.row(activity, 2).performClick();
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertEquals(activity.getString(R.string.unable_to_play_track, "Chime"),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}
}
