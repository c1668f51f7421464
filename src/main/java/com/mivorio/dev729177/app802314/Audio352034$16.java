/*
 * Receives metadata for a track that is not a live stream and copies it into the activity's info
 * fields. It then replaces the wait dialog (3) with the track-info dialog (2). A null result
 * leaves only the title and description.
 */
package com.mivorio.dev729177.app802314;

final class TrackInfoListener implements TrackInfoCallback {

	final Audio352034 activity;

	final AudioItem item;

	TrackInfoListener(Audio352034 audio352034, AudioItem audioItem) {
		activity = audio352034;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metaData) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		if (metaData != null) {
			activity.infoArtist = metaData.artist;
			activity.infoAlbum = metaData.album;
			activity.infoYear = metaData.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.infoTask = null;
		activity.showingTrackInfo = true;
		// The fields must be set before this call, because onPrepareDialog for dialog 2 reads them
		// and checks showingTrackInfo.
		activity.showDialog(2);
	}
}
