/*
 * Robolectric tests of the playlist rules that the audio screens use: how track types come from
 * the resource arrays and a podcast feed, how repeat and shuffle choose the next track, how a
 * saved playlist file is accepted by its age, and how the playlist manager service reports its
 * results. Each test reads the manager's replies from heard, which setUp fills from a local
 * broadcast receiver and manager() clears before each request, so an assertion sees only the
 * replies to one request.
 */
package com.mivorio.dev729177.app802314;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the audio jobs rest on: track types, repeat and advance, the playlist file, the manager. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
	/**
	 * Prefix of the manager's names: requests are MANAGER + "action." + name and replies MANAGER +
	 * "broadcast." + name; the extras use the separate EXTRA prefix.
	 */
	private static final String MANAGER = "com.mivorio.dev729177.app802314.Audio473382.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev729177.app802314.PlaylistManager.extra.";
	private static final String FILE = "Audio473382_playlist.json";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		StandInServer.ensureStarted();
		Host.install();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(MANAGER + "broadcast." + action);
		}
		// A filter must list every category an intent carries, so this lets replies sent with the
		// default category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Records the action's last part plus its STATUS extra, e.g.
				// broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED
				// STALE", and a reply without a status just "PLAYLIST_LOADED".
				heard.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	/**
	 * Three asset tracks titled One, Two and Three, the first and last from the same file, so the
	 * tests tell tracks apart by index and title rather than by file; addMode is set on the
	 * expander before build.
	 */
	private static Playlist assets(Playlist.AddMode addMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio473382/test").expand(
				new String[] { "bell.wav", "click.wav", "bell.wav" }, new String[] { "One", "Two", "Three" },
				new String[] { "", "", "" }, new String[] { "ASSET", "ASSET", "ASSET" });
		expander.addMode = addMode;
		return expander.build();
	}

	private void manager(String action, String fileName, long maxAge) throws Exception {
		Intent intent = new Intent(MANAGER + "action." + action, null, context, Audio473382_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio473382_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio473382_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio473382_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio473382_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Cleared before the request, and Host.runServices() then runs the started service, so
		// heard holds only this request's replies.
		heard.clear();
		context.startService(intent);
		Host.runServices();
	}

	/**
	 * Rewrites only the timestamp field of the saved JSON, so the same playlist can be made to
	 * look older or newer to the manager's age check.
	 */
	private void setSavedTime(long timestamp) throws Exception {
		File file = context.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Lets the main looper run Host.TRACK_MS plus 100 ms of time, enough for the playing track to
	 * end.
	 */
	private static void playToTheEnd() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
	}

	@Test
	public void trackTypesComeFromTheArraysAndTheFeedsEpisodes() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio473382_track_types, R.array.Audio473382_track_files));
		Playlist playlist = new Playlist.PlaylistExpander("owner", "Audio473382/playlist").addTracks(context,
				R.array.Audio473382_track_files, R.array.Audio473382_track_titles,
				R.array.Audio473382_track_descriptions, R.array.Audio473382_track_types).build();
		// The folder is the part of "Audio473382/playlist" before the slash; eight rows are built,
		// and index 4 comes from the arrays' podcast feed, a REMOTE_FILE carrying the episode's
		// uri, description and album.
		assertEquals("Audio473382", playlist.folder);
		assertEquals(8, playlist.size());
		AudioItem asset = playlist.getItem(0);
		// Index 0 is an asset, 2 a remote file that can be cached, and 3 a live stream, which is
		// remote yet not cacheable.
		assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.isRemote());
		AudioItem remote = playlist.getItem(2);
		assertTrue(remote.isCacheable() && remote.isRemote() && !remote.type.isLiveStream());
		AudioItem stream = playlist.getItem(3);
		assertTrue(stream.type.isLiveStream() && stream.isRemote() && !stream.isCacheable());
		AudioItem episode = playlist.getItem(4);
		assertEquals(AudioItem.Type.REMOTE_FILE, episode.type);
		assertEquals("http://localhost:8089/audio/rain.wav", episode.uri);
		assertEquals("Rain on a roof", episode.description);
		assertEquals("Sounds of the day", episode.album);

		// A PODCAST_FEED entry whose feed yields no episodes leaves nothing to build, and build()
		// returns null rather than an empty playlist.
		assertNull(new Playlist.PlaylistExpander("owner", "x").expand(new String[] { "http://localhost:8089/podcast/none.xml" },
				new String[] { "None" }, new String[] { "" }, new String[] { "PODCAST_FEED" }).build());
	}

	@Test
	public void repeatAndAdvance() {
		Playlist playlist = assets(Playlist.AddMode.AUTOMATIC);
		// Trace over three tracks: from index 2 a manual next wraps to 0 and previous wraps back
		// to 2; ONE_TRACK replays 2 when the track ended, yet a manual next still moves on to 0.
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// After shuffle(), three manual steps over three tracks visit each index once, so a
		// shuffled round repeats no track.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(3, played.size());

		// An AUTOMATIC list with repeat off plays on to its end and stops there, and says so.
		final List<String> said = new ArrayList<>();
		// said gets the state name of each state broadcast and the text of each now-playing
		// broadcast, in the order they are sent.
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				said.add(intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
						: intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
			}
		}, filter);
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		// Starts at index 1, so with repeat off the service plays Two and Three and then stops on
		// the last index, 2, rather than wrapping to One.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		playToTheEnd();
		assertEquals("Three", service.getCurrentItem().title);
		playToTheEnd();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(2, playlist.getCurrentIndex());
		// Each track reports its title, Preparing and Playing; after the last one the text becomes
		// "No track" and the state Stopped.
		assertEquals("[Two, Preparing, Playing, Three, Preparing, Playing, No track, Stopped]", said.toString());
	}

	@Test
	public void savedPlaylistLoadsOnlyWhileFresh() throws Exception {
		Playlist playlist = assets(Playlist.AddMode.MANUAL);
		playlist.author = "Someone";
		playlist.playCount = 3;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		// Saves and reads back through PlaylistLoader; the round trip keeps author, play count,
		// repeat mode and current index, and stamps the save with the current time.
		new Playlist.PlaylistLoader(playlist).save(context, FILE);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, FILE);
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.matches(playlist));
		assertEquals("Someone", loaded.author);
		assertEquals(3, loaded.playCount);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

		// One day in milliseconds, 24 × 60 × 60 × 1000, passed as the largest age the manager
		// accepts.
		long day = 86400000L;
		manager("LOAD", FILE, day);
		assertEquals("[PLAYLIST_LOADED]", heard.toString());
		assertEquals(PlaylistStatus.FRESH, Audio473382_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		// Trace of the age check with a one-day limit: saved a day and an hour ago is STALE; the
		// same file with maxAge 0 loads, so 0 turns the check off; a timestamp an hour in the
		// future is also STALE; a missing file is NOT_FOUND, and text that is no playlist is
		// ERROR_LOADING.
		setSavedTime(System.currentTimeMillis() - day - 3600000L);
		manager("LOAD", FILE, day);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", heard.toString());
		manager("LOAD", FILE, 0);
		assertEquals("[PLAYLIST_LOADED]", heard.toString());
		setSavedTime(System.currentTimeMillis() + 3600000L);
		manager("LOAD", FILE, day);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", heard.toString());
		manager("LOAD", "missing.json", day);
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());
		Files.write(context.getFileStreamPath(FILE).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		manager("LOAD", FILE, day);
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", heard.toString());
	}

	@Test
	public void managerExpandsAndSavesOrReportsItsErrors() throws Exception {
		// With no current playlist EXPAND has nothing to work on and replies only ERROR with
		// ERROR_EXPANDING.
		Audio473382_PlaylistManager.setCurrentPlaylist(null);
		manager("EXPAND", FILE, 0);
		assertEquals("[ERROR ERROR_EXPANDING]", heard.toString());

		// An empty playlist for the "Audio473382/playlist" folder is expanded from the resource
		// arrays to all eight tracks and, as the request sets SAVE_AFTER_EXPANDING, saved too,
		// giving two replies in that order.
		Audio473382_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("owner", "Audio473382/playlist").build());
		manager("EXPAND", FILE, 0);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
		assertEquals(PlaylistStatus.SAVED, Audio473382_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		assertEquals(8, Audio473382_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(context.getFileStreamPath(FILE).exists());

		// SAVE and LOAD without a file name reply with the ERROR action, not PLAYLIST_NOT_LOADED,
		// and leave the manager idle afterwards.
		manager("SAVE", "", 0);
		assertEquals("[ERROR ERROR_SAVING]", heard.toString());
		manager("LOAD", "", 0);
		assertEquals("[ERROR ERROR_LOADING]", heard.toString());
		assertFalse(Audio473382_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aPlayRequestForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
		Playlist playlist = assets(Playlist.AddMode.MANUAL);
		new Playlist.PlaylistLoader(playlist).save(context, FILE);
		AudioService service = Robolectric.buildService(SoundboardService.class).create().get();
		PendingIntent load = PendingIntent.getService(context, 1, Audio473382_PlaylistManager.createLoadIntent(context, FILE), 0);
		// The play request names playlist "owner", which the new service does not hold, so it
		// fires the load intent, and once the manager has loaded the saved playlist it plays index
		// 1, Two.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra("com.mivorio.dev729177.app802314.extra.PLAYLIST_ID", "owner")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
		Host.runServices();
		assertEquals("owner", service.getPlaylist().id);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Two", service.getCurrentItem().title);
	}
}
