package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.content.Intent;

/** Build configuration values that the screens read. */
public class AppConfig {
	/** The index of the app name in shared texts; the app has one name. */
	static int getAccentColor(Context context) {
		return 0;
	}

	static String getAppName(Context context, int index) {
		return context.getString(R.string.app_name);
	}

	static Intent createIntent(Context context, Class<?> activityClass) {
		return new Intent(context, activityClass);
	}
}
