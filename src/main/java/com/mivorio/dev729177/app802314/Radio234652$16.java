/*
 * Handles a track-info lookup for one AudioItem: it closes dialog 3, fills the owner's trackInfo
 * fields from the result and opens dialog 2.
 */
package com.mivorio.dev729177.app802314;

final class Radio234652$16 implements TrackInfoCallback {
	final Radio234652 owner;
	final AudioItem item;

	Radio234652$16(Radio234652 paramRadio234652, AudioItem paramAudioItem) {
		this.owner = paramRadio234652;
		this.item = paramAudioItem; 
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Radio234652.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with the item's title and description and with
		// artist, album and year left blank.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio234652.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio234652.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
