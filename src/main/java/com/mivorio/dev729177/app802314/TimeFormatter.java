package com.mivorio.dev729177.app802314;

import java.util.Locale;

/** Playback times as the player shows them. */
public class TimeFormatter {
	/** "m:ss" for a time in milliseconds, e.g. 75000 gives "1:15"; zero or less gives "0:00". */
	static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
