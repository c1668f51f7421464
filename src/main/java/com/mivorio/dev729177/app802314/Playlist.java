package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the playback modes. The screen that owns it is
 * named by id; name is the playlist key, e.g. "Audio473382/playlist_802314_729177_473382", whose
 * part before the slash is the asset folder.
 */
public class Playlist extends PlaylistInfo {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * MANUAL: each track plays when it is picked (soundboards). AUTOMATIC: when a track ends the
	 * next one follows (music players, radios).
	 */
	public enum AddMode {
		MANUAL, AUTOMATIC
	}

	/** Why the playlist moves on: the user asked for the next track, or the track ended. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	private static final String TAG = "Playlist";

	/** The owning screen's class name. */
	public String id;
	public String name;
	public String folder;
	public AddMode addMode = AddMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The state of the player that plays this list; it marks the current row. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public int currentIndex = -1;
	public int currentPosition;
	private final List<AudioItem> items;
	/** The play order while shuffled: order[k] is the index of the k-th track to play. */
	private int[] order;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = name == null || name.indexOf('/') < 0 ? "" : name.substring(0, name.indexOf('/'));
		this.items = items;
	}

	/** True when a track type of the arrays is expanded by fetching, so the list goes through the manager. */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
			if (AudioItem.Type.valueOf(type).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/** Called before playlists are compared; a playlist needs no preparation for that. */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The track before the current one in play order; the first goes round to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			int position = positionOf(currentIndex) - 1;
			currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
		}
	}

	/**
	 * The track after the current one in play order; the last goes round to the first. A track
	 * that ended under RepeatMode.ONE_TRACK stays current, so it plays again.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		currentIndex = trackAt(position >= items.size() ? 0 : position);
	}

	/** The current track is the last to play in this order. */
	boolean isAtEnd() {
		return positionOf(currentIndex) == items.size() - 1;
	}

	/** A new random play order; the tracks keep their places in the list. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** This is the other playlist, or holds the same tracks in the same play order. */
	public boolean isCopyOf(Playlist other) {
		return matches(other) && hasSameOrder(other);
	}

	/** The same playlist: the same owner id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same object, or the same playlist with the same tracks. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (!TextUtils.equals(name, playlist.name) || playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** A shuffled playlist without a play order for its tracks (one built or loaded in SHUFFLE mode) gets one. */
	private boolean isShuffled() {
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
			shuffle();
		}
		return shuffleMode == ShuffleMode.SHUFFLE;
	}

	private int positionOf(int index) {
		if (isShuffled()) {
			for (int position = 0; position < order.length; position++) {
				if (order[position] == index) {
					return position;
				}
			}
			return -1;
		}
		return index;
	}

	private int trackAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("addMode", addMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		json.put("currentPosition", currentPosition);
		writeInfo(json);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject track = new JSONObject();
			track.put("uri", item.uri);
			track.put("type", item.type.name());
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		List<AudioItem> items = new ArrayList<>();
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
		playlist.addMode = AddMode.valueOf(json.getString("addMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.currentPosition = json.getInt("currentPosition");
		playlist.readInfo(json);
		return playlist;
	}

	/**
	 * Builds a playlist. A screen builds its template, or its whole list from the four track
	 * arrays; a manager expands the arrays, fetching the feeds they name, on its worker thread.
	 * cancel() may come from another thread while expand runs.
	 */
	public static class PlaylistExpander extends PlaylistInfo {
		private static final int TIMEOUT_MS = 15000;

		public String name;
		/** The owning screen's class name; it becomes the playlist id. */
		public String ownerClassName;
		public AddMode addMode = AddMode.MANUAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public int currentIndex = -1;
		public int currentPosition;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.ownerClassName = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each entry of the parallel arrays, and the episodes of each podcast
		 * feed in the feed's place. A feed that cannot be read fails the whole expansion: build()
		 * then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
					if (type.isExpandable()) {
						addFeedItems(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				Log.w(TAG, "Unable to expand " + name, e);
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Each RSS 2.0 item with an audio enclosure becomes a remote file; its album is the feed's title. */
		private void addFeedItems(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String feedTitle = null;
				AudioItem item = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						if (item.uri != null) {
							items.add(item);
						}
						item = null;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(tag)) {
						item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
						item.album = feedTitle;
					} else if ("title".equals(tag)) {
						String text = XmlParsing.readText(parser);
						if (item != null) {
							item.title = text;
						} else if (feedTitle == null) {
							feedTitle = text;
						}
					} else if ("description".equals(tag) && item != null) {
						item.description = XmlParsing.readText(parser);
					} else if ("enclosure".equals(tag) && item != null
							&& XmlParsing.getAttribute(parser, "type").startsWith("audio/")) {
						item.uri = XmlParsing.getAttribute(parser, "url");
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when the expansion failed. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<>(items));
			copyInfoTo(playlist);
			playlist.addMode = addMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.currentIndex = currentIndex;
			playlist.currentPosition = currentPosition;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's files, as JSON with the time it was saved.
	 * cancelReason may be set from another thread while load runs.
	 */
	public static class PlaylistLoader {
		public enum CancelReason {
			NONE, CANCELLED
		}

		public volatile CancelReason cancelReason = CancelReason.NONE;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private volatile boolean pending = true;
		private volatile boolean running;
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it is no playlist. */
		public void load(Context context, String fileName) throws IOException {
			start();
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
					text.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				failed = false;
			} catch (JSONException e) {
				throw new IOException("Not a playlist file: " + fileName, e);
			} finally {
				running = false;
			}
		}

		/** Writes the playlist with the current time. */
		public void save(Context context, String fileName) throws IOException {
			start();
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("playlist", playlist.toJson());
				out.write(json.toString().getBytes("UTF-8"));
				timestamp = now;
				failed = false;
			} catch (JSONException e) {
				throw new IOException("Unable to write " + fileName, e);
			} finally {
				running = false;
			}
		}

		private void start() {
			pending = false;
			running = true;
			failed = true;
		}

		/** The playlist that load read. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return cancelReason == CancelReason.CANCELLED;
		}

		/** The last load or save did not finish. */
		public boolean isFailed() {
			return failed;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
