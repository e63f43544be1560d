/*
 * A Runnable for the Audio598161 activity that closes dialog 3, fills the track-info fields from
 * the item alone, leaves artist, album, year and shoutcast blank, and then opens dialog 2.
 */
package com.evnevio.cakmadae;

final class Audio598161_FallbackTrackInfoTask implements Runnable {

final Audio598161 outer;
final AudioItem item;

Audio598161_FallbackTrackInfoTask(Audio598161 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public void run() {
	// Fallback that shows only the item's title and description.
	outer.removeDialog(3);
	outer.clearTrackInfo();
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}

}
