/*
 * Fills the owner's track-info fields for one item and opens dialog 2.
 */
package com.evnevio.cakmadae;

/** Shows the track details dialog with the loaded tag info. */
final class TrackInfoLoadCallback implements TrackInfoLoadedCallback {
	final Audio598167 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio598167 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// The shared StreamInfo.empty() instance is passed here, since callers compare against it
		// by reference.
		owner.setTrackInfo(item, StreamInfo.empty());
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
		// The shoutcast field is cleared every time, so stream data from an earlier dialog is not
		// shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All track fields and the flag are set before showDialog(2) is called.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
