/*
 * Posted to the main handler when an asset file cannot be opened. It closes the wait dialog and
 * still shows the track-info dialog with only the item's title and description.
 */
package com.mivorio.dev729177.app802314;

final class TrackInfoFallback implements Runnable {

	final Audio352034 activity;

	final AudioItem item;

	TrackInfoFallback(Audio352034 audio352034, AudioItem audioItem) {
		activity = audio352034;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.infoTask = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
