package com.mivorio.dev729177.app802314;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ads and leaves the ad area empty.
 */
public class AdManager {
	static void loadAd(Context context, LinearLayout contentAdLayout) {
	}

	static void loadBanner(Activity activity, LinearLayout contentAdLayout, AdPosition.Placement placement, boolean flag) {
	}

	static void reset() {
	}
}
