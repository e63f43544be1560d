/*
 * Shows the track-details dialog from the item's own title and description instead of fetched
 * tags. It fills the owner's track-info fields and then replaces dialog 3 with dialog 2.
 */
package com.evnevio.cakmadae;

/** Shows the track details dialog without tag info. */
final class FallbackTrackInfoTask implements Runnable {
	final Audio598167 owner;
	final AudioItem item;

	FallbackTrackInfoTask(Audio598167 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setTrackInfo(item, StreamInfo.empty());
		// This matches the tag-info callback, except that artist, album, year and shoutcast are
		// always blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The details open scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
