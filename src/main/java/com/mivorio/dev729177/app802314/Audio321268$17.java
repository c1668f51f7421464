/*
 * Handles a TrackInfo result for one AudioItem. It closes dialog 3, resets the owner's track state
 * and copies the title, URL and metadata into the owner. It then updates and refreshes the display
 * and opens dialog 2.
 */
package com.mivorio.dev729177.app802314;

final class Audio321268$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio321268 owner;

    Audio321268$17(Audio321268 audio321268, AudioItem audioItem) {
        this.owner = audio321268;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.owner.removeDialog(3);
        Audio321268.resetTrackState(this.owner);
        this.owner.itemTitle = this.item.title;
        if (track != null) {
            this.owner.trackArtist = track.artist;
            this.owner.trackAlbum = track.album;
            this.owner.trackGenre = track.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackExtra = "";
        this.owner.itemUrl = this.item.url;
        Audio321268.updateTrackDisplay(this.owner);
        // This is set before refreshDisplay runs, so the refresh sees the track as loaded.
        this.owner.trackLoaded = true;
        Audio321268.refreshDisplay(this.owner);
        this.owner.showDialog(2);
    }
}
