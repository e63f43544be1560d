package com.evnevio.cakmadae;

final class Audio598168$16 implements MetadataFetchTask.TrackCallback {
    final /* synthetic */ Audio598168 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio598168$16(final Audio598168 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep s in lastBadHtml. Other codes are ignored here.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The item and the loaded info are handed to the activity to display.
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }
}
