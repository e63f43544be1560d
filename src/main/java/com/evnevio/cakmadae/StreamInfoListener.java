package com.evnevio.cakmadae;

/**
 * Receives the result of a MetadataFetchTask on the UI thread.
 */
interface StreamInfoListener {

	/** info is null when the status page could not be read or had another shape. */
	void onStreamInfoLoaded(StreamInfo info);
}
