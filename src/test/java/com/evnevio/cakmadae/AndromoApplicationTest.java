/*
 * Checks that application start-up records launches with the AppRate library. The first onCreate
 * stores a launch count of 1 and an install date, and a second onCreate raises the count to 2 and
 * keeps the date.
 */
package com.evnevio.cakmadae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

	@Test
	public void startsCountingLaunchesAndKeepsTheInstallDate() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AndromoApplication);
		// The rating library keeps the first context it is given for the whole process, and
		// Robolectric gives each test a new application in one process, so this test starts the
		// count afresh on this application.
		Field singleton = AppRate.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
		// commit writes synchronously, so onCreate reads an empty preferences file.
		prefs.edit().clear().commit();
		app.onCreate();
		assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
		long installDate = prefs.getLong("android_rate_install_date", 0L);
		// getLong defaults to 0 here, so a positive value shows that a date was stored.
		assertTrue(installDate > 0);

		app.onCreate();
		assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
		// The unchanged value shows that the date is written once and not on every launch.
		assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
	}
}
