/*
 * Passes the result of a MetadataFetchTask2 run back to the activity. Stream info goes to
 * showTrackInfo, which opens the track-info dialog.
 */
package com.mivorio.dev729177.app802314;

final class ShoutcastInfoListener implements MetadataFetchTask2.MetadataCallback {

	final Audio352034 activity;

	final AudioItem item;

	ShoutcastInfoListener(Audio352034 audio352034, AudioItem audioItem) {
		activity = audio352034;
		this.item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onMetadataError(String errorHtml, int errorCode) {
		// Only error codes -3 and -1 store the error HTML. Any other code is ignored, and
		// lastErrorHtml keeps its earlier value.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastErrorHtml = errorHtml;
	}
}
