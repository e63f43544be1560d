/*
 * Runnable that, when run, removes dialog 3 from its owner and shows a long toast saying track
 * info could not be obtained.
 */
package com.evnevio.cakmadae;

import android.widget.Toast;

/** Display error message on failure. */
final class TrackInfoFailedTask implements Runnable {
	final Audio598167 owner;

	TrackInfoFailedTask(Audio598167 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
