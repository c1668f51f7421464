/*
 * Shows loaded track info for one AudioItem: dialog 3 is removed and the service unbound, the
 * radio's trackInfo fields are filled and the view rebuilt, then the service is bound again and
 * dialog 2 is shown. With null track info, artist, album and year are blank. Title and description
 * always come from the item, and the Shoutcast field is always empty.
 */
package com.mivorio.dev729177.app802314;

final class Radio234650$16
  implements TrackInfoCallback
{
  final Radio234650 radio;
  final AudioItem item;

  Radio234650$16(Radio234650 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo track_info)
  {
    this.radio.removeDialog(3);
    this.radio.unbindService();
    if (track_info != null)
    {
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = track_info.artist;
      this.radio.trackInfoAlbum = track_info.album;
      this.radio.trackInfoYear = track_info.year;
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.buildTrackInfoView();

      this.radio.showingTrackInfo = true;
      this.radio.bindService();
      this.radio.showDialog(2);
    }
    else
    {
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.buildTrackInfoView();

      this.radio.showingTrackInfo = true;
      this.radio.bindService();
      this.radio.showDialog(2);
    }
  }
}
