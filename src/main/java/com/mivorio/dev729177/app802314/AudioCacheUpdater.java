package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download made for another cache file in that file. The entry KEY is
 * marked downloaded and kept at PATH, and the file AUDIO_CACHE_FILENAME is saved. Answers SAVED
 * or ERROR by local broadcast with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String P = "com.mivorio.dev729177.app802314.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(P + "extra.KEY");
		String event = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra(P + "extra.PATH"));
			map.setLocked(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			event = "ERROR";
		}
		Intent reply = new Intent(P + "AudioCacheUpdater.broadcast." + event).putExtras(intent);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
