/*
 * Removes the owner's dialog 3 and shows dialog 2 after filling the track info fields from the
 * item alone: title and description come from the item, while artist, album, year and shoutcast
 * are blank and the scroll position is reset to the top.
 */
package com.evnevio.cakmadae;

final class ShowTrackDialogRunnable implements Runnable {

    final Audio598169 owner;
    final AudioItem item;

    ShowTrackDialogRunnable(Audio598169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showTrackInfo(item, StreamInfo.empty());

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
