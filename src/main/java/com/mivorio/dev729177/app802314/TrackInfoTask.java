package com.mivorio.dev729177.app802314;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Any task that fetches a track's details for the track-info dialog. A screen holds the running
 * task in a field of this type, so that it can cancel it. The parameter is a String (a stream or
 * file URL) or an AssetFileDescriptor. Results reach the callback on the UI thread.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

	/** Receives the tags of an asset or remote file; all four are null when none could be read. */
	public interface MetadataListener {
		void onMetadata(String title, String album, String artist, String year);
	}

	/** The caller's callback; for the tag tasks its type tells how the tags are handed over. */
	final Object callback;

	TrackInfoTask(Object callback) {
		this.callback = callback;
	}

	/**
	 * The tag tasks' work: reads the tags of the file that setDataSource names. The result is a
	 * Metadata, or null when the file cannot be read or has no tags.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			Metadata metadata = new Metadata();
			metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
				return null;
			}
			return metadata;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** A tag task points the retriever at its file (the task's parameter) here. */
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
	}

	/** Hands the tags read by a tag task (or null) to the callback. */
	@Override
	protected void onPostExecute(Object result) {
		Metadata metadata = (Metadata) result;
		if (callback instanceof TrackInfoCallback) {
			TrackInfo info = null;
			if (metadata != null) {
				info = new TrackInfo();
				info.artist = metadata.artist;
				info.album = metadata.album;
				info.year = metadata.year;
			}
			((TrackInfoCallback) callback).onTrackInfo(info);
		} else if (callback instanceof MetadataListener) {
			if (metadata == null) {
				metadata = new Metadata();
			}
			((MetadataListener) callback).onMetadata(metadata.title, metadata.album, metadata.artist, metadata.year);
		} else {
			((MetadataFetchTask.MetadataFetchCallback) callback).onMetadata(metadata);
		}
	}
}
