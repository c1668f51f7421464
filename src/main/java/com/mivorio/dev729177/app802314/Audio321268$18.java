/*
 * Runnable for one AudioItem that closes dialog 3. It fills the owner's track fields from the item
 * alone, leaving every metadata field blank, then opens dialog 2.
 */
package com.mivorio.dev729177.app802314;

final class Audio321268$18 implements Runnable {
    final AudioItem item;
    final Audio321268 owner;

    Audio321268$18(Audio321268 audio321268, AudioItem audioItem) {
        super();
        this.owner = audio321268;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio321268.resetTrackState(this.owner);
        // Unlike the TrackInfo callback, the refresh here runs before the fields are filled and
        // before trackLoaded is set.
        Audio321268.refreshDisplay(this.owner);
        this.owner.itemTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackExtra = "";
        this.owner.itemUrl = this.item.url;
        Audio321268.updateTrackDisplay(this.owner);
        this.owner.trackLoaded = true;
        this.owner.showDialog(2);
    }
}
