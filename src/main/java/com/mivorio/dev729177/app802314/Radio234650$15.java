/*
 * Callback for one AudioItem that passes a resolved stream to the radio's onStreamFound, and on an
 * error with code -3 or -1 keeps the reason text in lastBadHtml.
 */
package com.mivorio.dev729177.app802314;

final class Radio234650$15
  implements ShoutcastMetadataTask.Callback
{
  final Radio234650 radio;
  final AudioItem item;

  Radio234650$15(Radio234650 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String reason, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.radio.lastBadHtml = reason;
    }
  }

  @Override
  public final void onStreamResolved(StreamInfo stream_info)
  {
    this.radio.onStreamFound(this.item, stream_info);
  }
}
