/*
 * Failure handler for the Audio598168 track-info lookup: it removes dialog 3 and shows a long
 * Toast, so it must run on the main thread.
 */
package com.evnevio.cakmadae;

import android.widget.Toast;

final class Audio598168_TrackInfoFailedTask implements Runnable {
    final Audio598168 owner;
    
    Audio598168_TrackInfoFailedTask(final Audio598168 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
