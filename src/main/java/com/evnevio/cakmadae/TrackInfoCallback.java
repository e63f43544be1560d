/*
 * Receives a loaded TrackInfo for one item, removes dialog 3 and shows dialog 2 after filling the
 * owner's track info fields. Artist, album and year come from trackInfo when it is non-null and
 * are blank otherwise; title and description always come from the item, and the scroll position is
 * reset.
 */
package com.evnevio.cakmadae;

final class TrackInfoCallback implements TrackInfoLoadedCallback {
    final Audio598169 owner;
    final AudioItem item;

    TrackInfoCallback(Audio598169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.showTrackInfo(item, StreamInfo.empty());

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
