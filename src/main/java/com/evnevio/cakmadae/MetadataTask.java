/*
 * Gives the tag tasks a common base and two helpers: readTags pulls the four tags in the order
 * MetadataListener takes them, and release frees a retriever while catching the IOException that
 * release declares.
 */
package com.evnevio.cakmadae;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track-info tasks, which the screens keep in one field so that closing
 * the progress dialog can cancel whichever is running. Each task delivers its result to its
 * listener in onPostExecute, that is on the UI thread; a cancelled task delivers nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Title, artist, album and year of the retriever's data source; any of them may be null. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void release(MediaMetadataRetriever retriever) {
		// Release failures are logged and otherwise ignored, so callers can use this in a finally
		// block.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
