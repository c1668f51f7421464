package com.mivorio.dev729177.app802314;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file: execute(String url). */
public class MetadataFetchTask extends TrackInfoTask {

	/** Receives the tags, or null when none could be read. */
	public interface MetadataFetchCallback {
		void onMetadata(Metadata m);
	}

	public MetadataFetchTask(TrackInfoCallback callback) {
		super(callback);
	}

	public MetadataFetchTask(TrackInfoTask.MetadataListener listener) {
		super(listener);
	}

	public MetadataFetchTask(MetadataFetchCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		retriever.setDataSource((String) source, new HashMap<String, String>());
	}
}
