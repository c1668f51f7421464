/*
 * Gives the base task a retriever source read from an asset file descriptor; each constructor
 * passes its kind of callback on to the base class.
 */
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
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		AssetFileDescriptor afd = (AssetFileDescriptor) source;
		try {
			// Offset and length pick the asset's slice of its file; the finally block closes the
			// descriptor even when this throws, so callers must not use it afterwards.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
