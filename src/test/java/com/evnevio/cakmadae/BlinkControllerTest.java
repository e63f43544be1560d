/*
 * Checks BlinkController's timing on the main looper: a second start while it runs must not add
 * another tick chain, and stop must end the ticks.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {

	@Test
	public void repeatedStartKeepsOneTickEveryHalfSecondAndStopEndsIt() {
		final AtomicInteger ticks = new AtomicInteger();
		BlinkController blink = new BlinkController(new Runnable() {
			@Override
			public void run() {
				ticks.incrementAndGet();
			}
		});

		blink.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		blink.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Three ticks in 1500 ms means one tick every 500 ms, none at start itself, and no second
		// chain from the repeated start.
		assertEquals(3, ticks.get());

		blink.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Two more seconds after stop add no tick.
		assertEquals(3, ticks.get());
	}
}
