package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours of the player controls, taken from a theme such as the one R.attr.toolbar_theme names. */
public class ThemeUtils {
	/** The resource id the theme attribute refers to, or 0 when the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary colour of the given theme. */
	static int getThemeColor(Context context, int themeResId) {
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/** Black or white, whichever reads better on the theme colour. */
	static int getForegroundColor(int themeColor) {
		return ColorUtils.calculateLuminance(themeColor) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway to the theme colour, for controls that are off. */
	static int getDisabledColor(int themeColor, int color) {
		return ColorUtils.blendARGB(color, themeColor, 0.5f);
	}

	/** The colour a theme attribute of the context's theme gives. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return Color.BLACK;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}
}
