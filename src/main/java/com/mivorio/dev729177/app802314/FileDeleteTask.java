/*
 * Deletes the given paths off the main thread, then reports on the main thread whether every
 * delete succeeded.
 */
package com.mivorio.dev729177.app802314;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the listener whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean succeeded);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// Every path is tried even after a failure; one failed delete makes the whole result
			// false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onResult(deleted);
	}
}
