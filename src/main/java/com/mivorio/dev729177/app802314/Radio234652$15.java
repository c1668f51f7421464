/*
 * Receives ShoutcastMetadataTask results for one AudioItem, passing stream info to the owner with
 * that item and keeping bad HTML in owner.lastBadHtml.
 */
package com.mivorio.dev729177.app802314;

final class Radio234652$15 implements ShoutcastMetadataTask.Callback {
	final Radio234652 owner;
	final AudioItem item;

	Radio234652$15(Radio234652 paramRadio234652, AudioItem paramAudioItem) {
		this.owner = paramRadio234652;
		this.item = paramAudioItem; 
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio234652.access$3100(this.owner, this.item, info);
	}

	@Override
	public final void onBadHtml(String html, int code) {
		// Any other code leaves the stored HTML unchanged.
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = html;
	}
}
