/*
 * Failure handler for the Audio598165 track-info lookup: it closes dialog 3 and shows a long
 * Toast, so it needs the main thread.
 */
package com.evnevio.cakmadae;

import android.widget.Toast;

final class Audio598165_TrackInfoFailedTask implements Runnable {
    final Audio598165 outer;
    Audio598165_TrackInfoFailedTask(Audio598165 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
