/*
 * Relays the outcome of a Shoutcast metadata lookup for one AudioItem to the Audio439997 activity:
 * stream info goes to showTrackInfo, and some errors leave their text in lastBadHtml.
 */
package com.mivorio.dev729177.app802314;

final class Audio439997$16 implements ShoutcastMetadataTask.Callback {
    final /* synthetic */ Audio439997 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio439997$16(Audio439997 audio439997, AudioItem audioItem) {
        this.this$0 = audio439997;
        this.val$a = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$a, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the error string; any other code is dropped with no effect.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
