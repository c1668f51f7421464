/*
 * Runs the same playback tests against each radio activity listed in radios(), opening it from
 * home through Screens.open and checking the AudioService that Host returns. Before each test
 * StandInServer is started and Host.install() is called. Each test then opens the screen and
 * drives it by clicking views, calling Host.runServices() before it asserts on the service or on
 * the now-playing text. The constructor arguments carry the station titles expected for each
 * radio, and leave() tears down any screen still held in the screen field.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The radios' jobs, on each radio as the home starts it, against the stand-in stations. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioTest {
	/**
	 * The name pattern "{0}" labels each run by its first parameter, the activity class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> radios() {
		// Each row gives, in order, the activity class and the titles expected at list positions
		// 0, 1 and 2; the tests expect playback of position 2 to fail.
		return Arrays.asList(new Object[][] {
				{ Radio234650.class, "Stand-in FM", "Night Radio", "Off-air Radio" },
				{ Radio234652.class, "City Radio", "Jazz Radio", "Closed Radio" } });
	}

	private final Class<? extends Activity> radio;
	/** The titles of the first station, another station, and one the stand-in does not answer. */
	private final String first;
	private final String other;
	private final String offAir;
	/**
	 * Set by open() and set to null by a test that has already destroyed the screen, so leave()
	 * does not destroy it a second time.
	 */
	private ActivityController<? extends Activity> screen;

	public RadioTest(Class<? extends Activity> radio, String first, String other, String offAir) {
		this.radio = radio;
		this.first = first;
		this.other = other;
		this.offAir = offAir;
	}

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

	private Activity open() throws Exception {
		screen = Screens.open(radio);
		Host.runServices();
		return screen.get();
	}

	private void tapRow(int position) throws Exception {
		RecyclerView recycler = screen.get().findViewById(R.id.recycler);
		// Measuring and laying out the list at a fixed 480 by 800 size binds its rows; without a
		// layout pass, findViewHolderForAdapterPosition returns null and the click below throws.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		Host.runServices();
	}

	private void tap(int id) throws Exception {
		screen.get().findViewById(id).performClick();
		Host.runServices();
	}

	private String nowPlaying() {
		return ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString();
	}

	private static AudioService player() throws Exception {
		return Host.service(AudioService.class);
	}

	@Test
	public void startsPlayingItsFirstStationOnAFreshLaunch() throws Exception {
		open();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(first, player().getCurrentItem().title);
		assertEquals(3, player().playerType);
	}

	@Test
	public void tappingAnotherStationSwitchesToIt() throws Exception {
		open();
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(other, player().getCurrentItem().title);
	}

	@Test
	public void theNowPlayingTextShowsTheStationsTitle() throws Exception {
		open();
		assertEquals(first, nowPlaying());
		tapRow(1);
		assertEquals(other, nowPlaying());
	}

	@Test
	public void pausePlayAndStopWorkFromTheBar() throws Exception {
		Activity activity = open();
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		tap(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
	}

	@Test
	public void leavingTheScreenKeepsItPlaying() throws Exception {
		open();
		// Destroys the activity and then runs services, so the assertions below show the service
		// still playing the first station with no screen attached; screen is set to null so
		// leave() skips teardown.
		screen.pause().stop().destroy();
		screen = null;
		Host.runServices();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(first, player().getCurrentItem().title);
	}

	@Test
	public void aStationTheStandInDoesNotAnswerShowsTheErrorInTheTitle() throws Exception {
		Activity activity = open();
		// Position 2 holds the title the server does not answer; the service ends Stopped and the
		// title view shows unable_to_play_track formatted with that title.
		tapRow(2);
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertEquals(activity.getString(R.string.unable_to_play_track, offAir), nowPlaying());
	}

	@Test
	public void theRepeatAndShuffleSettingsComeBackWhenTheListLoads() throws Exception {
		open();
		// One tap on each indicator turns repeat to ONE_TRACK and shuffle to SHUFFLE; after
		// reopening, a second tap on each moves them on to ALL_TRACKS and SEQUENTIAL.
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		// The screen field is not cleared here because the open() below replaces it, so leave()
		// tears down only the second screen.
		screen.pause().stop().destroy();
		Host.runServices();

		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		assertTrue(player().isPlaying());
	}
}
