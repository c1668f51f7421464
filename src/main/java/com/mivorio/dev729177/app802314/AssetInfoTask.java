package com.mivorio.dev729177.app802314;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file: execute(AssetFileDescriptor) from getAssets().openFd(path). */
public class AssetInfoTask extends TrackInfoTask {

	public AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	public AssetInfoTask(TrackInfoTask.MetadataListener listener) {
		super(listener);
	}

	public AssetInfoTask(MetadataFetchTask.MetadataFetchCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
