/*
 * Receives looked-up track details for one AudioItem, fills the activity's track-info fields from
 * the item and the result, and then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev729177.app802314;

final class Audio439997$17 implements TrackInfoCallback {
    final /* synthetic */ Audio439997 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio439997$17(Audio439997 audio439997, AudioItem audioItem) {
        this.this$0 = audio439997;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Reset first so nothing from an earlier track survives; the assignments below then
        // overwrite the fields.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // The views are updated from the fields just set, so the fields must be filled before this
        // call.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
