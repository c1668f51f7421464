/*
 * Shows the track-info dialog for one AudioItem using only the item's own title and description,
 * with the artist, album, year and Shoutcast fields blanked.
 */
package com.mivorio.dev729177.app802314;

final class Audio439997$18 implements Runnable {
    final /* synthetic */ Audio439997 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio439997$18(Audio439997 audio439997, AudioItem audioItem) {
        this.this$0 = audio439997;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.refreshTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set only after the fields and views are filled, just before dialog 2 is
        // shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
