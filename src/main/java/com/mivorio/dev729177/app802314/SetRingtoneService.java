package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm sound (AUDIO_ITEM, AUDIO_FOLDER,
 * RINGTONE_TYPE). The track (an asset of the playlist folder, the kept download of a remote file in
 * the cache index of that folder's screen, or else the remote file itself) is copied into the
 * shared Ringtones, Notifications or Alarms folder, added to the MediaStore with the flag of its
 * type and set as the default sound of that type. It answers RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE, by local broadcast; each answer carries the request's extras.
 */
public class SetRingtoneService extends IntentService {
	private static final String P = "com.mivorio.dev729177.app802314.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", -1);
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
			send(reply(intent, "RINGTONE_SET"));
		} catch (IOException | IllegalArgumentException e) {
			send(reply(intent, "ERROR").putExtra(P + "ERROR_MESSAGE",
					getString(R.string.unable_to_set_track, item.title, e.getMessage())));
		}
	}

	/**
	 * Copies the track into the type's shared folder and adds it to the MediaStore with the flag of
	 * its type. From API 29 the MediaStore places the file (RELATIVE_PATH) and the copy is written
	 * through the new row's Uri. Before API 29 the file is written into the folder and its row
	 * points at it (DATA), replacing an earlier row of the same path.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try (InputStream in = open(item, folder)) {
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
				Uri uri = insert(table, values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					copy(in, out);
				} catch (IOException e) {
					getContentResolver().delete(uri, null, null);
					throw e;
				}
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory(type));
			File file = new File(dir, name);
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			return insert(table, values);
		}
	}

	private Uri insert(Uri table, ContentValues values) throws IOException {
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException(getString(R.string.media_store_refused_file, values.getAsString(MediaStore.MediaColumns.TITLE)));
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}

	private static String directory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** The asset, the kept download, or the remote file with an HTTP GET. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		File cached = cachedFile(folder, item.uri);
		if (cached != null) {
			return new FileInputStream(cached);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection.getInputStream();
	}

	/**
	 * The screen of the playlist folder keeps its cache index in "<folder>_cache.dat": the map
	 * AudioCacheService registered under that name, or else the saved file. Null when the track
	 * has no kept download there.
	 */
	private File cachedFile(String folder, String uri) {
		String indexName = folder + "_cache.dat";
		AudioCacheMap map = AudioCacheService.findCacheMap(indexName);
		try {
			if (map == null) {
				map = AudioCacheLoader.read(this, indexName);
			}
		} catch (IOException | JSONException e) {
			return null;
		}
		File file = new File(map.getPath(uri));
		return map.isInCache(uri) && file.isFile() ? file : null;
	}

	private static Intent reply(Intent request, String event) {
		Intent reply = new Intent(P + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		return reply.putExtras(request);
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
