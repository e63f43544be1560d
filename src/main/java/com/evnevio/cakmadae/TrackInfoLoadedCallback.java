/*
 * A single-method callback for tag data on its way to the details dialog.
 */
package com.evnevio.cakmadae;

/**
 * Receives a track's tag data; info may be null.
 */
interface TrackInfoLoadedCallback {

	void onTrackInfoLoaded(TrackInfo info);
}
