/*
 * Turns a TrackInfo result for one item into the Audio598161 activity's track-info fields. It
 * clears the old fields first, then shows dialog 2.
 */
package com.evnevio.cakmadae;

final class Audio598161_TrackInfoLoadCallback implements TrackInfoLoadedCallback {

final Audio598161 outer;
final AudioItem item;

Audio598161_TrackInfoLoadCallback(Audio598161 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public void onTrackInfoLoaded(TrackInfo trackInfo) {
	// Dialog 3 is removed before dialog 2 is shown with the results.
	outer.removeDialog(3);
	outer.clearTrackInfo();
	outer.trackInfoTitle = item.title;
	// A null result leaves artist, album and year empty; the title and description always come
	// from the item.
	if(trackInfo != null) {
		outer.trackInfoArtist = trackInfo.artist;
		outer.trackInfoAlbum = trackInfo.album;
		outer.trackInfoYear = trackInfo.year;
	}
	else {
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
	}
	// The shoutcast field is blank on both branches, including when a result was loaded.
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
	// Every field and the flag are set before showDialog(2), so the dialog reads finished state.
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}

}
