/*
 * Reads a bundled track's tags off the main thread: doInBackground points a MediaMetadataRetriever
 * at the asset's byte range, and onPostExecute passes the four tags to the listener in order.
 */
package com.evnevio.cakmadae;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, from the descriptor the screen opened, and
 * closes that descriptor.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

	private final MetadataListener listener;

	AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// A failed read gives four nulls, so onPostExecute can still index 0 to 3 and the
			// listener is always called, with null tags.
			return new String[4];
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
