/*
 * Formats and parses UTC timestamps as text with second precision that ends in a literal Z.
 */
package com.mivorio.dev729177.app802314;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Timestamps as RFC 3339 UTC text, which sorts in time order as a string. */
public final class TimeUtils {
	private TimeUtils() {
	}

	public static String now() {
		return format(new Date());
	}

	static String format(Date date) {
		return utcFormat().format(date);
	}

	static Date parse(String text) throws ParseException {
		return utcFormat().parse(text);
	}

	/**
	 * Each call gets a new SimpleDateFormat because the class is not thread-safe. parse rejects
	 * text with an offset such as +02:00, which bindDate then shows as it came.
	 */
	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
