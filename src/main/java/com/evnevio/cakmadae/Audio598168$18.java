package com.evnevio.cakmadae;

final class Audio598168$18 implements Runnable {
    final /* synthetic */ Audio598168 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio598168$18(final Audio598168 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio598168.resetTrackInfo(this.this$0);
        Audio598168.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The views are applied after all fields are set.
        Audio598168.applyTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
