/*
 * Passes MetadataFetchTask results for one item back to the Audio598161 activity: stream info goes
 * to showTrackInfo together with that item, and onError may record the HTML on the activity.
 */
package com.evnevio.cakmadae;

final class Audio598161_StreamTrackCallback implements MetadataFetchTask.TrackCallback {

final Audio598161 outer;
final AudioItem item;

Audio598161_StreamTrackCallback(Audio598161 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public void onStreamInfo(StreamInfo streamInfo) {
	outer.showTrackInfo(item, streamInfo);
}

@Override
public void onError(String html, int errorCode) {
	// Only codes -3 and -1 keep the failing HTML on the outer activity; other errors discard it.
	if(errorCode == -3 || errorCode == -1)
		outer.lastBadHtml = html;
}

}
