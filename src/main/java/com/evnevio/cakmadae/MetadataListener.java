/*
 * Callback for the four tag strings of one track, in title, artist, album, year order.
 */
package com.evnevio.cakmadae;

/**
 * Receives the tags of an asset or remote file on the UI thread. Any argument may be null; a file
 * that can't be read gives all four null.
 */
interface MetadataListener {

	void onMetadataLoaded(String title, String artist, String album, String year);
}
