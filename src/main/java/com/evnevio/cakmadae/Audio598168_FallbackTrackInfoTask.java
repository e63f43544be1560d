/*
 * Fallback for the Audio598168 activity when no track info can be shown: it removes dialog 3 and
 * lets fillTrackInfo run with an empty StreamInfo. It then writes the item's title and
 * description, blanks the other fields and opens dialog 2; the writes come after fillTrackInfo, so
 * they win.
 */
package com.evnevio.cakmadae;

final class Audio598168_FallbackTrackInfoTask implements Runnable {
    final Audio598168 owner;
    final AudioItem item;
    
    Audio598168_FallbackTrackInfoTask(final Audio598168 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.fillTrackInfo(this.item, StreamInfo.empty());
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Dialog 2 applies the fields to its views when it is shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
