package com.evnevio.cakmadae;

import android.widget.Toast;

final class Audio598168$19 implements Runnable {
    final /* synthetic */ Audio598168 this$0;
    
    Audio598168$19(final Audio598168 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
