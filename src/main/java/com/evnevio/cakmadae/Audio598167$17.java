package com.evnevio.cakmadae;

/** Shows the track details dialog with the loaded tag info. */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio598167 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio598167 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.enableB1B2Buttons();
		owner.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so that values from a previously shown track are
		// not kept.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All track fields and the flag are set before showDialog(2) is called.
		owner.doShowT();
		owner.showingTrackInfo = true;
		owner.disableB1B2Buttons();
		owner.showDialog(2);
	}
}
