/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.evnevio.cakmadae;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio598169 owner;

    TrackInfoErrorRunnable(Audio598169 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
