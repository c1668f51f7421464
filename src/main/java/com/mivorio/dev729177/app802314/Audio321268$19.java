/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev729177.app802314;

import android.widget.Toast;

final class Audio321268$19 implements Runnable {
    final Audio321268 owner;

    Audio321268$19(Audio321268 audio321268) {
        super();
        this.owner = audio321268;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG, and the owner serves as the Context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
