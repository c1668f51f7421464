package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Whether cached files may be used and whether downloads may run now. */
public class NetworkState {
	private static Context appContext;

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** Cached files may be used when the app's files folder is there. */
	static boolean canUseCache() {
		return appContext != null && appContext.getFilesDir() != null;
	}

	/** The app's files folder, where the audio cache keeps its files (AudioCacheMap). */
	static File filesDir() {
		return appContext == null ? null : appContext.getFilesDir();
	}

	/** Downloads may run while a network is connected. */
	static boolean canDownload() {
		if (appContext == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
