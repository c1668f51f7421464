/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast text before opening dialog 2.
 */
package com.mivorio.dev729177.app802314;

final class Radio234652$17 implements Runnable {
	final Radio234652 owner;
	final AudioItem item;

	Radio234652$17(Radio234652 paramRadio234652, AudioItem paramAudioItem) {
		this.owner = paramRadio234652;
		this.item = paramAudioItem; 
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio234652.access$5200(this.owner);
		Radio234652.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio234652.access$5000(this.owner);
		// The flag is set before showDialog, so it is already true when dialog 2 opens.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
