package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the default shared preferences. */
public class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
