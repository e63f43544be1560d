/*
 * Receives MetadataFetchTask outcomes for one item of the Audio598168 activity. A StreamInfo goes
 * to showTrackInfo with that item, which is fixed at construction, so a result is always shown
 * against the item it was requested for.
 */
package com.evnevio.cakmadae;

final class Audio598168_StreamTrackCallback implements MetadataFetchTask.TrackCallback {
    final Audio598168 owner;
    final AudioItem item;
    
    Audio598168_StreamTrackCallback(final Audio598168 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The item and the loaded info are handed to the activity to display.
        this.owner.showTrackInfo(this.item, streamInfo);
    }
}
