package com.evnevio.cakmadae;

final class Audio598165_17 implements TrackInfoCallback {
    final Audio598165 outer;
    final AudioItem track;

    Audio598165_17(Audio598165 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio598165.access$5300(this.outer);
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.track.description;
        Audio598165.access$5100(this.outer);
        // Set before showDialog so the dialog is built as track info.
        outer.showingTrackInfo = true;
        Audio598165.access$5500(this.outer);
        outer.showDialog(2);
    }
}
