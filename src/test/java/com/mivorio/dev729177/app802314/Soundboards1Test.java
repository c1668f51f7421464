/*
 * Checks that three soundboard screens opened from home play the row the test taps, by reading
 * SoundboardService's state and current title. It also checks that Audio321248_PlaylistManager
 * expands, saves and loads a playlist when driven directly by intents. Host.install() and
 * StandInServer start before each test, and leave() destroys the screen that tap opened.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The soundboards Audio321213, Audio321261 and Audio334821 from home, and Audio321248's manager. */
@RunWith(RobolectricTestRunner.class)
public class Soundboards1Test {
	/**
	 * Prefix for PlaylistManager extras; tests append the extra's name, for example EXTRA +
	 * "FILENAME".
	 */
	private static final String EXTRA = "com.mivorio.dev729177.app802314.PlaylistManager.extra.";
	private ActivityController<? extends Activity> screen;

	@Before
	public void startHost() throws Exception {
		Host.install();
		StandInServer.ensureStarted();
	}

	/** Leaving the screen stops its player, so that no service outlives the test. */
	@After
	public void leave() {
		if (screen != null) screen.pause().stop().destroy();
	}

	/** Opens the screen from home, taps the row at position and gives the player's state and track. */
	private String tap(Class<? extends Activity> type, int position) throws Exception {
		screen = Screens.open(type);
		Host.runServices();
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		// A 1600 pixel tall layout binds enough rows for position 6, the deepest row tapped.
		list.layout(0, 0, 480, 1600);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		Host.runServices();
		AudioService player = Host.service(SoundboardService.class);
		// Joins state and title with a space, for example "Playing Bell", so each test compares a
		// single string.
		return player.getState() + " " + player.getCurrentItem().title;
	}

	@Test
	public void audio321213PlaysATappedAsset() throws Exception {
		assertEquals("Playing Bell", tap(Audio321213.class, 0));
	}

	@Test
	public void audio321261PlaysATappedRemoteFile() throws Exception {
		assertEquals("Playing Rain shower", tap(Audio321261.class, 2));
	}

	@Test
	public void audio334821PlaysATappedEpisodeOfItsPodcast() throws Exception {
		assertEquals("Playing Birds", tap(Audio334821.class, 6));
	}

	private static Intent toManager(String action) {
		// The action is the manager's prefix plus "action." and the name, for example EXPAND, and
		// the intent targets the manager class explicitly.
		return new Intent(Audio321248_PlaylistManager.getActionPrefix() + "action." + action, null,
				RuntimeEnvironment.getApplication(), Audio321248_PlaylistManager.class);
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.getItem(i).title);
		}
		return titles;
	}

	/** No screen uses this manager; its EXPAND is given Audio321213's track arrays, podcast feed included. */
	@Test
	public void audio321248ManagerExpandsSavesAndLoads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String file = "Audio321248_playlist.json";
		// A playlist is set before EXPAND; after it runs, getCurrentPlaylist must hold the six
		// titles built from Audio321213's arrays.
		Audio321248_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("owner", "Audio321248/playlist").build());
		app.startService(toManager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio321213_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio321213_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio321213_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio321213_track_types));
		Host.runServices();
		// readStatus reports EXPANDED here, then SAVED after SAVE and FRESH after the load.
		assertEquals(PlaylistStatus.EXPANDED, Audio321248_PlaylistManager.readStatus(app));
		Playlist expanded = Audio321248_PlaylistManager.getCurrentPlaylist();
		assertEquals("[Bell, Click, Chime, Stand-in radio, Rain, Birds]", titles(expanded).toString());

		app.startService(toManager("SAVE").putExtra(EXTRA + "FILENAME", file));
		Host.runServices();
		assertEquals(PlaylistStatus.SAVED, Audio321248_PlaylistManager.readStatus(app));

		// The current playlist is cleared first, so a match after the load can only come from the
		// saved file.
		Audio321248_PlaylistManager.setCurrentPlaylist(null);
		app.startService(Audio321248_PlaylistManager.createLoadIntent(app, file));
		Host.runServices();
		assertEquals(PlaylistStatus.FRESH, Audio321248_PlaylistManager.readStatus(app));
		assertTrue(Audio321248_PlaylistManager.getCurrentPlaylist().matches(expanded));
	}
}
