package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * and answers SAVED or ERROR by local broadcast, with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String P = "com.mivorio.dev729177.app802314.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		String event = "ERROR";
		if (map != null) {
			try {
				write(this, fileName, map);
				event = "SAVED";
			} catch (IOException | JSONException e) {
				// answered with ERROR
			}
		}
		Intent reply = new Intent(P + "AudioCacheSaver.broadcast." + event).putExtras(intent);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	/** One JSON object: per URL the entry's fileName, downloaded, state and progress. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("downloaded", item.downloaded)
					.put("state", item.state.name()).put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
