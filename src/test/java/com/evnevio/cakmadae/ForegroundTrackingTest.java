/*
 * Checks that AndromoApplication reports foreground changes through its static foregroundListener
 * only at the edges: true when the first activity starts and false when the last started one
 * stops. The listener is static, so tearDown clears it to keep it out of other tests.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackingTest {

	private final List<Boolean> changes = new ArrayList<>();

	@After
	public void tearDown() {
		AndromoApplication.foregroundListener = null;
	}

	@Test
	public void firesOnFirstStartAndLastStopOnly() {
		AndromoApplication.foregroundListener = changes::add;
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
		// One activity is still started after this stop, so it must not report false.
		first.stop();
		second.stop();
		assertEquals(java.util.Arrays.asList(true, false), changes);
	}

	@Test
	public void stopWithoutStartFiresNothing() {
		AndromoApplication.foregroundListener = changes::add;
		// An activity that was created but never started is stopped; a stop with no start before
		// it must report nothing.
		Robolectric.buildActivity(Activity.class).create().stop();
		assertEquals(0, changes.size());
	}
}
