/*
 * Forwards MetadataFetchTask results for one track to the Audio598165 activity: a StreamInfo is
 * shown through showStreamInfo with the track captured at construction, and onError may store the
 * returned HTML.
 */
package com.evnevio.cakmadae;

final class Audio598165_StreamTrackCallback implements MetadataFetchTask.TrackCallback {
    final Audio598165 outer;
    final AudioItem track;

    Audio598165_StreamTrackCallback(Audio598165 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.outer.showStreamInfo(this.track, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store html in lastBadHtml. Other failures keep the earlier value.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
