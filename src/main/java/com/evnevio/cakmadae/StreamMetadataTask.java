/*
 * Reads tags in the background with MediaMetadataRetriever and delivers exactly four tag values to
 * a MetadataListener.
 */
package com.evnevio.cakmadae;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file from its URL.
 */
class StreamMetadataTask extends MetadataTask<String, String[]> {

	private final MetadataListener listener;

	StreamMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first uri is used, and the empty map means no request headers are sent.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Four nulls, so that onPostExecute can still index tags[0] to tags[3] after a
			// failure.
			return new String[4];
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
