package com.evnevio.cakmadae;

final class Audio598168$17 implements TrackInfoLoadedCallback {
    final /* synthetic */ Audio598168 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio598168$17(final Audio598168 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the previous track info is reset before the new fields are
        // filled.
        this.this$0.removeDialog(3);
        this.this$0.fillTrackInfo(this.val$item, StreamInfo.empty());
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields must be set before dialog 2 reads them in onPrepareDialog. The flag is set
        // before dialog 2 is shown.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
