/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev729177.app802314;

import android.widget.Toast;

final class Radio234652$18 implements Runnable {
	final Radio234652 owner;

	Radio234652$18(Radio234652 paramRadio234652) {
		this.owner = paramRadio234652;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				1).show();
	}
}
