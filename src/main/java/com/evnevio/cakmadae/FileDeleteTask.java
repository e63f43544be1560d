/*
 * Runs a single File.delete off the main thread and passes its result to the listener on the main
 * thread in onPostExecute.
 */
package com.evnevio.cakmadae;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteListener {
		void onDeleteResult(boolean success);
	}

	private final DeleteListener listener;

	FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is deleted; a file that does not exist gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleteResult(success);
	}
}
