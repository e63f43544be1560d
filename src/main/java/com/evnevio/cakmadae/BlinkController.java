/*
 * Repeats a caller's tick on the main thread: start schedules the self-rescheduling loop once, and
 * stop clears the flag and removes the pending post.
 */
package com.evnevio.cakmadae;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper about every 500 ms between start() and stop(); the screens use
 * it to blink the current time while paused.
 */
final class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	/**
	 * Guards start so that only one loop is ever scheduled; stop clears it so that the next start
	 * posts again.
	 */
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Does nothing while already running, since every state broadcast calls it. */
	void start() {
		if (running) {
			return;
		}
		running = true;
		// The first tick comes one interval after start, not at once.
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
