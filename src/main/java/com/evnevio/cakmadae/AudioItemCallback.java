package com.evnevio.cakmadae;

/**
 * Forwards the resolver's results for one item to its owner.
 */
final class AudioItemCallback implements TrackDetailsResolver.Callback {

    final Audio598169 owner;
    final AudioItem item;

    AudioItemCallback(Audio598169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetailsReady(StreamInfo streamInfo) {
        owner.setTrackDisplay(item, streamInfo);
    }

    @Override
    public final void onPathResolved(String path, int errorCode) {
        // Only error codes -3 and -1 store the path in lastBadHtml; any other code is ignored.
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastBadHtml = path;
        }
    }
}
