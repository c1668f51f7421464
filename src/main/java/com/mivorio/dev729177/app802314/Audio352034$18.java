/*
 * Posted when the wait dialog has no pending item. It closes that dialog and shows a long error
 * toast.
 */
package com.mivorio.dev729177.app802314;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	final Audio352034 activity;

	TrackInfoFailure(Audio352034 audio352034) {
		activity = audio352034;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
