/*
 * Closes dialog 3 and tells the user, in a toast, that track info could not be fetched.
 */
package com.mivorio.dev729177.app802314;

import android.widget.Toast;

final class Audio439997$19 implements Runnable {
    final /* synthetic */ Audio439997 this$0;

    Audio439997$19(Audio439997 audio439997) {
        this.this$0 = audio439997;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
