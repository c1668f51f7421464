/*
 * Connects a ShoutcastMetadataTask to its owning Audio321268 for one AudioItem. Stream info goes
 * to applyStreamInfo, and some status codes store a fallback URL on the owner.
 */
package com.mivorio.dev729177.app802314;

final class Audio321268$16 implements ShoutcastMetadataTask.Callback {
    final AudioItem item;
    final Audio321268 owner;

    Audio321268$16(Audio321268 audio321268, AudioItem audioItem) {
        super();
        this.owner = audio321268;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio321268.applyStreamInfo(this.owner, this.item, info);
    }

    @Override
    public final void onStatus(String redirectUrl, int status) {
        // Only the -3 and -1 status codes carry a URL to fall back to
        if (status == -3 || status == -1) {
            // Any other status leaves fallbackUrl unchanged, so an earlier value stays in place.
            this.owner.fallbackUrl = redirectUrl;
        }
    }
}
