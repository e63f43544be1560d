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
        this.this$0.fillTrackInfo(this.val$item, StreamInfo.empty());
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Dialog 2 applies the fields to its views when it is shown.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
