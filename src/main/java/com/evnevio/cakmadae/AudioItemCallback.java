package com.evnevio.cakmadae;

/**
 * Forwards the results of a stream info fetch for one item to its owner.
 */
final class AudioItemCallback implements MetadataFetchTask.TrackCallback {

    final Audio598169 owner;
    final AudioItem item;

    AudioItemCallback(Audio598169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfoAfterLoad(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
