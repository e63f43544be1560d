/*
 * Failure path of the Audio598161 track-info lookup: it touches dialogs and shows a Toast, so it
 * must run on the main thread.
 */
package com.evnevio.cakmadae;

import android.widget.Toast;

final class Audio598161_TrackInfoFailedTask implements Runnable {

final Audio598161 outer;

Audio598161_TrackInfoFailedTask(Audio598161 outer) {
	this.outer = outer;
}

@Override
public void run() {
	// Dismisses dialog 3 and shows a long toast instead of the info dialog.
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
