/*
 * Plays the two music screens, Audio321268 and Audio439997, against AudioService under
 * Robolectric. Each test opens every player in turn and checks the list, the seek bar, the pause
 * blink, previous and next, shuffle and repeat with their restore, advancing at a track's end, and
 * the notification that reopens a screen. ShadowMediaPlayer reports every source as TRACK_MS long,
 * so idling the main looper's clock decides when a track ends. open and leave keep at most one
 * screen in the screen field, and Host.runServices follows each action and each teardown.
 * shuffleOrderRule drives Playlist directly, without any screen.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music players Audio321268 and Audio439997, each job on both, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Every source reports this length, so idling TRACK_MS + 100 ms always runs a track past its
	 * end.
	 */
	private static final int TRACK_MS = 10000;
	/**
	 * Position p here matches own[p] in theListShowsAndATappedTrackPlays.
	 */
	private static final List<Class<? extends Activity>> PLAYERS = Arrays.asList(Audio321268.class, Audio439997.class);
	/**
	 * Null when no screen is open, which makes leave do nothing.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		StandInServer.ensureStarted();
		Host.install();
		// MediaInfo(TRACK_MS, 0) is a 10000 ms duration with no preparation delay, for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
	}

	@After
	public void leave() throws Exception {
		if (screen != null) {
			// Full teardown first, then Host.runServices after the screen has gone.
			screen.pause().stop().destroy();
			Host.runServices();
			screen = null;
		}
	}

	private Activity open(Class<? extends Activity> player) throws Exception {
		// Closes any earlier screen, so a loop over PLAYERS never has two screens open at once.
		leave();
		screen = Screens.open(player);
		Host.runServices();
		return screen.get();
	}

	private static AudioService service() throws Exception {
		return Host.service(AudioService.class);
	}

	private static String playing() throws Exception {
		return service().getCurrentItem().title;
	}

	private static void play(Activity activity, int position) throws Exception {
		Screens.row(activity, position).performClick();
		Host.runServices();
	}

	private void tap(int id) throws Exception {
		screen.get().findViewById(id).performClick();
		Host.runServices();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle(int ms) throws Exception {
		// idleFor moves the main looper's clock forward, so timed work such as seek bar updates,
		// the blink and a track's end runs within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.runServices();
	}

	/** The tracks as next plays them from track 0, one round. */
	private List<String> roundFromTheFirst(Activity activity) throws Exception {
		// Plays row 0, then records the playing title and taps next once per row, so a round has
		// as many entries as the list has rows.
		play(activity, 0);
		List<String> round = new ArrayList<>();
		for (int i = 0; i < Screens.titles(activity).size(); i++) {
			round.add(playing());
			tap(R.id.next);
		}
		return round;
	}

	@Test
	public void theListShowsAndATappedTrackPlays() throws Exception {
		// Each player's first two rows are its own; the five after them are the same on both.
		String[][] own = { { "Morning", "Evening" }, { "Drums", "Flute" } };
		for (int p = 0; p < PLAYERS.size(); p++) {
			Activity activity = open(PLAYERS.get(p));
			assertEquals(Arrays.asList(own[p][0], own[p][1], "Chime", "Stand-in radio", "Radio without status", "Rain", "Birds"),
					Screens.titles(activity));
			play(activity, 1);
			assertEquals(AudioService.PlaybackState.Playing, service().getState());
			assertEquals(own[p][1], playing());
			assertEquals(own[p][1], text(activity, R.id.track_title));
			assertTrue(Screens.row(activity, 1).isSelected());
			assertFalse(Screens.row(activity, 0).isSelected());
		}
	}

	@Test
	public void theSeekBarFollowsThePlayingTrackAndADragSeeks() throws Exception {
		for (Class<? extends Activity> player : PLAYERS) {
			Activity activity = open(player);
			play(activity, 0);
			SeekBar seekBar = activity.findViewById(R.id.seekbar);
			assertEquals(TRACK_MS, seekBar.getMax());
			assertEquals("0:10", text(activity, R.id.time_total));
			idle(2500);
			int progress = seekBar.getProgress();
			// After 2500 ms of idling, progress must be between 1500 and 2500 ms: it may lag by up
			// to a second but never run ahead.
			assertTrue(progress >= 1500 && progress <= 2500);
			// time_current shows progress in TimeFormatter's form, e.g. 10000 ms as 0:10 and 7000
			// ms as 0:07.
			assertEquals(TimeFormatter.format(progress), text(activity, R.id.time_current));
			idle(1000);
			assertEquals(progress + 1000, seekBar.getProgress(), 100);

			// fromUser true marks the change as a drag, which must seek the service to 7000 ms
			// within 100 ms.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
			Host.runServices();
			assertEquals(7000, service().getPosition(), 100);
			assertEquals("0:07", text(activity, R.id.time_current));
		}
	}

	@Test
	public void pauseMakesTheElapsedTimeBlinkAndPlayResumes() throws Exception {
		for (Class<? extends Activity> player : PLAYERS) {
			Activity activity = open(player);
			play(activity, 1);
			idle(2000);
			tap(R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service().getState());
			int pausedAt = service().getPosition();
			View time = activity.findViewById(R.id.time_current);
			HashSet<Integer> shown = new HashSet<>();
			// Four half-second steps span two seconds, long enough for the elapsed time to be seen
			// both visible and invisible.
			for (int i = 0; i < 4; i++) {
				idle(500);
				shown.add(time.getVisibility());
			}
			assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), shown);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

			tap(R.id.play);
			assertEquals(AudioService.PlaybackState.Playing, service().getState());
			assertEquals(Screens.titles(activity).get(1), playing());
			// Play must resume within 100 ms of where pause left off.
			assertEquals(pausedAt, service().getPosition(), 100);
			idle(1000);
			assertEquals(View.VISIBLE, time.getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		}
	}

	@Test
	public void previousAndNextStep() throws Exception {
		for (Class<? extends Activity> player : PLAYERS) {
			Activity activity = open(player);
			play(activity, 1);
			tap(R.id.next);
			assertEquals("Chime", playing());
			assertEquals("Chime", text(activity, R.id.track_title));
			// From Chime at row 2, two prev taps land on row 0 and playback goes on.
			tap(R.id.prev);
			tap(R.id.prev);
			assertEquals(Screens.titles(activity).get(0), playing());
			assertEquals(AudioService.PlaybackState.Playing, service().getState());
		}
	}

	@Test
	public void shuffleAndRepeatChangeWhatPlaysNextAndAreRestoredOnTheNextStart() throws Exception {
		for (Class<? extends Activity> player : PLAYERS) {
			Activity activity = open(player);
			// Clears the screen's saved preferences so this player starts in list order, and the
			// first round matches the list.
			activity.getSharedPreferences("com.mivorio.dev729177.app802314.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
			List<String> inOrder = Screens.titles(activity);
			assertEquals(inOrder, roundFromTheFirst(activity));

			tap(R.id.indicator_shuffle);
			List<String> shuffled = roundFromTheFirst(activity);
			// A new order may by chance be the list's own; asking for shuffle again draws another.
			for (int i = 0; i < 5 && shuffled.equals(inOrder); i++) {
				// Choosing shuffle again while already shuffled must draw a new order.
				shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
				shuffled = roundFromTheFirst(activity);
			}
			assertNotEquals(inOrder, shuffled);
			// A shuffled round must still hold the same titles as the list.
			assertEquals(new HashSet<>(inOrder), new HashSet<>(shuffled));

			// With repeat tapped on, Chime at row 2 run past its end must still be playing.
			tap(R.id.indicator_repeat);
			play(activity, 2);
			idle(TRACK_MS + 100);
			assertEquals("Chime", playing());
			assertEquals(AudioService.PlaybackState.Playing, service().getState());

			// Closes the screen without leave's runServices and calls Host.install again before
			// reopening, so shuffle and repeat must come back from what the first visit saved.
			screen.pause().stop().destroy();
			screen = null;
			Host.install();
			activity = open(player);
			play(activity, 2);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
			idle(TRACK_MS + 100);
			// Repeat came back as well: Chime plays again after its end.
			assertEquals("Chime", playing());
			assertEquals(new HashSet<>(inOrder), new HashSet<>(roundFromTheFirst(activity)));

			// Turning shuffle off returns next to list order.
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
			assertEquals(inOrder, roundFromTheFirst(activity));
		}
	}

	@Test
	public void withRepeatOffAnEndedTrackGoesOnToTheNextRowAndTheLastRowsEndStops() throws Exception {
		for (Class<? extends Activity> player : PLAYERS) {
			Activity activity = open(player);
			List<String> titles = Screens.titles(activity);
			// Birds must be the last row for the stop check below.
			assertEquals("Birds", titles.get(titles.size() - 1));
			assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
			play(activity, 0);
			// With repeat off, the end of row 0 starts row 1.
			idle(TRACK_MS + 100);
			assertEquals(AudioService.PlaybackState.Playing, service().getState());
			assertEquals(titles.get(1), playing());

			play(activity, titles.size() - 1);
			idle(TRACK_MS + 100);
			// The end of the last row stops playback instead of wrapping to the first row.
			assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		}
	}

	@Test
	public void leavingKeepsTheTrackPlayingAndTheNotificationBringsTheScreenBack() throws Exception {
		for (Class<? extends Activity> player : PLAYERS) {
			Activity activity = open(player);
			play(activity, 2);
			// Closes the screen while the track plays; two more seconds of idling check that
			// playback goes on without it.
			screen.pause().stop().destroy();
			screen = null;
			Host.runServices();
			idle(2000);
			assertEquals(AudioService.PlaybackState.Playing, service().getState());
			assertEquals("Chime", playing());

			Notification notification = shadowOf(service()).getLastForegroundNotification();
			// The notification's content intent must name the player class; a screen built from it
			// must show the current track, select its row and mark it playing.
			Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(player.getName(), reopen.getComponent().getClassName());
			screen = Robolectric.buildActivity(player, reopen).setup();
			Host.runServices();
			activity = screen.get();
			assertEquals("Chime", text(activity, R.id.track_title));
			assertTrue(Screens.row(activity, 2).isSelected());
			assertEquals(activity.getString(R.string.audio_state_playing),
					((TextView) Screens.row(activity, 2).findViewById(R.id.row_state)).getText().toString());
			// At least 2000 ms have passed, because that much was idled while no screen was open.
			assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
			// Stops the track before the loop opens the next player.
			tap(R.id.stop);
		}
	}

	/**
	 * Shuffled, next goes through every track once a round and previous goes back the same way; a
	 * list built or loaded shuffled gets an order of its own; sequential follows the list again.
	 */
	@Test
	public void shuffleOrderRule() {
		// Five asset entries, with shuffle set on the expander, so the built list starts shuffled.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Music/list");
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		String[] files = { "a.wav", "b.wav", "c.wav", "d.wav", "e.wav" };
		String[] types = { "ASSET", "ASSET", "ASSET", "ASSET", "ASSET" };
		Playlist playlist = expander.expand(files, files, files, types).build();
		List<Integer> round = new ArrayList<>();
		// From index 2, five next calls must visit each index once and come back to 2.
		playlist.setCurrentIndex(2);
		for (int i = 0; i < files.length; i++) {
			round.add(playlist.getCurrentIndex());
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(round));
		assertEquals(2, playlist.getCurrentIndex());
		// previous retraces the round backwards: the first call from 2 gives round[4], the last
		// gives round[0].
		for (int i = files.length - 1; i >= 0; i--) {
			playlist.previous();
			assertEquals(round.get(i), Integer.valueOf(playlist.getCurrentIndex()));
		}

		// Sequential wraps past the end, so next from 4 gives 0, then 1.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(4);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}
}
