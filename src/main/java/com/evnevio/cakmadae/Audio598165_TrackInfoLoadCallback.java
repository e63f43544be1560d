/*
 * Fills the Audio598165 activity's track-info fields from a TrackInfo result for one track, then
 * opens dialog 2. assembleStreamTrackInfo runs first with an empty StreamInfo; every field is then
 * written here, so these later assignments take precedence over whatever that call left.
 */
package com.evnevio.cakmadae;

final class Audio598165_TrackInfoLoadCallback implements TrackInfoLoadedCallback {
    final Audio598165 outer;
    final AudioItem track;

    Audio598165_TrackInfoLoadCallback(Audio598165 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo data) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.assembleStreamTrackInfo(this.track, StreamInfo.empty());
        outer.trackInfoTitle = this.track.title;
        // With null data, artist, album and year become empty, so no values remain from a previous
        // track.
        if (data != null) {
            outer.trackInfoArtist = data.artist;
            outer.trackInfoAlbum = data.album;
            outer.trackInfoYear = data.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on every path, including a non-null result, since TrackInfo supplies only
        // artist, album and year here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.track.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built as track info.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
