/*
 * Fallback for the Audio598165 activity: it closes dialog 3 and runs assembleStreamTrackInfo with
 * an empty StreamInfo. It then writes the item's title and description, blanks the other fields
 * and opens dialog 2.
 */
package com.evnevio.cakmadae;

final class Audio598165_FallbackTrackInfoTask implements Runnable {
    final Audio598165 outer;
    final AudioItem track;
    Audio598165_FallbackTrackInfoTask(Audio598165 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.assembleStreamTrackInfo(this.track, StreamInfo.empty());
        // These writes come after assembleStreamTrackInfo, so their values win over anything that
        // call set.
        outer.trackInfoTitle = this.track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
