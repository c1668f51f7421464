/*
 * Drives four soundboard screens and a playlist manager service under Robolectric. Each screen
 * test opens a screen, lets Host hand the recorded service starts to their services, and lays out
 * the list so its rows exist. It then taps a row and reads the playing title from the
 * SoundboardService instance that Host finds. The share test goes on from a playing track to the
 * options menu and then to a long-press dialog. The manager test sends load, expand, save and load
 * intents in that order and checks the status after each, so the second load reads back what the
 * save wrote.
 */
package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The soundboards Audio352034, Audio473379, Audio473381 and Audio473383 from home, and Audio473375's manager. */
@RunWith(RobolectricTestRunner.class)
public class Soundboards2Test {
	/**
	 * Kept so that leave() can tear down whatever screen a test opened; it stays null in the
	 * manager test, which opens none.
	 */
	private ActivityController<? extends Activity> screen;

	/** Leaving the screen ends its player, so that no service outlives the test. */
	@After
	public void leave() {
		// Pause, stop and destroy follow the order a leaving activity goes through, and the null
		// check covers tests that open no screen.
		if (screen != null) screen.pause().stop().destroy();
	}

	/** The device's part and the stand-in server, which every test here needs. */
	@Before
	public void startHost() throws Exception {
		// install() has to run before anything else in each test, because it clears the services
		// Host started and held, the local broadcast receivers and the audio cache index, so
		// nothing carries over from an earlier test.
		Host.install();
		StandInServer.ensureStarted();
	}

	/** Opens the screen from home and returns the row of the track at position, laid out. */
	private View openAndFindRow(Class<? extends Activity> type, int position) throws Exception {
		screen = Screens.open(type);
		// Hands the starts recorded while the screen opened to their services, and idles the
		// loopers before the list is read.
		Host.runServices();
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		// Measuring and laying out at an exact 480 by 1600 makes the RecyclerView create holders
		// only for rows that fit, so position must fall within that height or the holder lookup
		// finds nothing.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Runs services again after the tap so that the player gets its start, then checks the
	 * instance Host.service returns, which is either the bound one or the one runServices created.
	 */
	private void tapPlays(Class<? extends Activity> type, int position, String title) throws Exception {
		openAndFindRow(type, position).performClick();
		Host.runServices();
		SoundboardService player = Host.service(SoundboardService.class);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(title, player.getCurrentItem().title);
	}

	@Test
	public void audio352034PlaysATappedAsset() throws Exception {
		tapPlays(Audio352034.class, 0, "Bell");
	}

	@Test
	public void audio473379PlaysATappedRemoteFile() throws Exception {
		// Position 2 has to lie inside the laid-out 1600 pixels for its row to exist.
		tapPlays(Audio473379.class, 2, "Chime");
	}

	@Test
	public void audio473381PlaysATappedStream() throws Exception {
		tapPlays(Audio473381.class, 3, "Stand-in radio");
	}

	@Test
	public void audio473383PlaysATappedPodcastEpisode() throws Exception {
		tapPlays(Audio473383.class, 5, "Rain");
	}

	@Test
	public void audio352034SharesWhatPlaysAndATrackFromItsMenu() throws Exception {
		tapPlays(Audio352034.class, 0, "Bell");
		Activity activity = screen.get();
		// The options-menu share sends only the current title, wrapped in the listening_to string.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertEquals(activity.getString(R.string.listening_to, "Bell"), shared.getStringExtra(Intent.EXTRA_TEXT));

		((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performLongClick();
		AlertDialog trackMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = trackMenu.getListView().getAdapter();
		// The share entry is found by its text rather than by a fixed index, so the other entries
		// may come in any order.
		int share = 0;
		while (!activity.getString(R.string.audio_context_menu_share).equals(entries.getItem(share).toString())) {
			share++;
		}
		shadowOf(trackMenu.getListView()).performItemClick(share);
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", shared.getAction() + " " + shared.getType());
		// A track shared from its menu carries both its title and its address on the local server,
		// unlike the share of what is playing.
		assertEquals(activity.getString(R.string.listening_to, "Chime http://localhost:8089/audio/chime.wav"),
				shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Audio473375's manager has no screen; its EXPAND is given Audio473379's track arrays. */
	@Test
	public void audio473375ManagerLoadsExpandsAndSaves() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		String prefix = Audio473375_PlaylistManager.getActionPrefix();
		// The EXPAND and SAVE intents are built by hand from the action prefix and this extras
		// prefix.
		String extra = "com.mivorio.dev729177.app802314.PlaylistManager.extra.";
		String file = "Audio473375_playlist.json";
		context.startService(Audio473375_PlaylistManager.createLoadIntent(context, file));
		Host.runServices();
		// Before any save the file does not exist yet, so the load reports NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio473375_PlaylistManager.readStatus(context));

		// EXPAND acts on the manager's current playlist, so a playlist is set before the intent is
		// sent.
		Audio473375_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("owner", "Audio473375/playlist").build());
		context.startService(new Intent(prefix + "action.EXPAND", null, context, Audio473375_PlaylistManager.class)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio473379_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio473379_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio473379_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio473379_track_types));
		Host.runServices();
		assertEquals(PlaylistStatus.EXPANDED, Audio473375_PlaylistManager.readStatus(context));
		Playlist expanded = Audio473375_PlaylistManager.getCurrentPlaylist();
		// After expanding with Audio473379's arrays, index 6 holds Birds.
		assertEquals("Birds", expanded.getItem(6).title);

		context.startService(new Intent(prefix + "action.SAVE", null, context, Audio473375_PlaylistManager.class)
				.putExtra(extra + "FILENAME", file));
		Host.runServices();
		assertEquals(PlaylistStatus.SAVED, Audio473375_PlaylistManager.readStatus(context));

		// Clearing the current playlist makes the last assertion depend only on what the load read
		// from the saved file.
		Audio473375_PlaylistManager.setCurrentPlaylist(null);
		context.startService(Audio473375_PlaylistManager.createLoadIntent(context, file));
		Host.runServices();
		assertEquals(PlaylistStatus.FRESH, Audio473375_PlaylistManager.readStatus(context));
		assertTrue(Audio473375_PlaylistManager.getCurrentPlaylist().matches(expanded));
	}
}
