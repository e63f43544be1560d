/*
 * Applies a TrackInfo result for one item to the Audio598168 activity and opens dialog 2.
 * fillTrackInfo runs first with an empty StreamInfo, then the callback writes every track-info
 * field itself, so its values are the ones the dialog shows.
 */
package com.evnevio.cakmadae;

final class Audio598168_TrackInfoLoadCallback implements TrackInfoLoadedCallback {
    final Audio598168 owner;
    final AudioItem item;
    
    Audio598168_TrackInfoLoadCallback(final Audio598168 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the previous track info is reset before the new fields are
        // filled.
        this.owner.removeDialog(3);
        this.owner.fillTrackInfo(this.item, StreamInfo.empty());
        // The title comes from the item, not the result, so it is present even when trackInfo is
        // null.
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields must be set before dialog 2 reads them in onPrepareDialog. The flag is set
        // before dialog 2 is shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
