/*
 * Forwards a MetadataFetchTask's stream info or error HTML for one item to its Audio598167 owner.
 */
package com.evnevio.cakmadae;

/** TrackCallback that handles streams */
final class StreamTrackCallback implements MetadataFetchTask.TrackCallback {
	final Audio598167 owner;
	final AudioItem item;

	StreamTrackCallback(Audio598167 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Passes the item it was built with along with the info, so the owner knows which track
		// the result belongs to.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
		if (errorCode == -3) {
			owner.lastBadHtml = html;
		} else if (errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
