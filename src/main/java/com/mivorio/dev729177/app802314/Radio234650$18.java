/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying track
 * info could not be loaded.
 */
package com.mivorio.dev729177.app802314;

import android.widget.Toast;

final class Radio234650$18
  implements Runnable
{
  final Radio234650 radio;

  Radio234650$18(Radio234650 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
