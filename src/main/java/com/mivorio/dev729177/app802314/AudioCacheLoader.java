/*
 * Runs on the IntentService's worker thread, handling one request at a time. read loads the whole
 * file into a byte array, parses it as one JSON object keyed by track URL and rebuilds a CacheItem
 * for each key. A missing file answers FILE_NOT_FOUND, while a read error, malformed JSON or an
 * unknown state name answers ERROR.
 */
package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache index file FILENAME from the app's files, registers the map with
 * AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast, with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String P = "com.mivorio.dev729177.app802314.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(P + "extra.FILENAME");
		String event = "LOADED";
		try {
			// The map is registered only when read returns; on any caught failure nothing is
			// registered.
			AudioCacheService.registerCacheMap(fileName, read(this, fileName));
		} catch (FileNotFoundException e) {
			event = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			event = "ERROR";
		}
		// putExtras copies every extra of the request, so the reply carries FILENAME and whatever
		// else the sender added.
		Intent reply = new Intent(P + "AudioCacheLoader.broadcast." + event).putExtras(intent);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** The map written by AudioCacheSaver.write. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		byte[] bytes;
		try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
			// The array is sized from the file's length; if fewer bytes arrive, readFully throws
			// EOFException, which is an IOException and so answers ERROR.
			bytes = new byte[(int) context.getFileStreamPath(fileName).length()];
			in.readFully(bytes);
		}
		JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.fileName = entry.getString("fileName");
			item.downloaded = entry.getBoolean("downloaded");
			// valueOf throws IllegalArgumentException for a name that is not a CacheState
			// constant, which onHandleIntent answers with ERROR.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.progress = entry.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
