/*
 * Runnable that removes dialog 3, unbinds and rebinds the service, then shows dialog 2 with track
 * info built from the item's title and description only, every other field blank.
 */
package com.mivorio.dev729177.app802314;

final class Radio234650$17
  implements Runnable
{
  final Radio234650 radio;
  final AudioItem item;

  Radio234650$17(Radio234650 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.unbindService();
    this.radio.bindService();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.buildTrackInfoView();

    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
