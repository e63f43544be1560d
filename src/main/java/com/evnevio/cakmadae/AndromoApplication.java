/*
 * Tracks whether any activity of the app is on screen by counting activity starts and stops, and
 * tells a registered foregroundListener when that count leaves zero (true) or returns to zero
 * (false). The application context and resources are cached in static fields during onCreate, so
 * static code can reach them afterwards. Multidex is installed before creation, then startup
 * tasks, ads and the rating prompt are initialised.
 */
package com.evnevio.cakmadae;

import hotchemi.android.rate.AppRate;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class AndromoApplication extends AirBopApplication {

	/**
	 * Number of activities currently between onStart and onStop; both lifecycle callbacks below
	 * read and change it.
	 */
	public int startedCount = 0;

	private static Context appContext;
	private static Resources appResources;

	public static Context getAppContext() {
		return appContext;
	}

	public interface ForegroundListener {
		void onForegroundChanged(boolean isForeground);
	}

	public static ForegroundListener foregroundListener = null;

	/**
	 * Routes to ForegroundHandler rather than foregroundListener; the background path passes the
	 * cached context, so it needs onCreate to have run first.
	 */
	static void dispatchForeground(boolean isForeground) {
		if(isForeground)
			ForegroundHandler.onForeground();
		else
			ForegroundHandler.onBackground(AndromoApplication.getAppContext());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate so classes in secondary dex files are loadable by the time onCreate
		// executes.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				int oldStartedCount = startedCount;
				startedCount++;
				// Fires only on the 0 → 1 step; starting a second activity (1 → 2) reports
				// nothing.
				if(oldStartedCount == 0 && startedCount > 0 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				boolean was = startedCount > 0;
				startedCount--;
				boolean is = startedCount > 0;
				// Fires only when the count drops from positive to zero or below, e.g. 1 → 0; a 2
				// → 1 drop reports nothing.
				if (was && !is && foregroundListener != null) {
					foregroundListener.onForegroundChanged(false);
				}
			}

		});

		appResources = getResources();
		// getAppContext returns null for any code that runs before this assignment.
		appContext = getApplicationContext();

		StartupTasks.init();

		AdManager.init(this);

		// monitor() writes the install date only when it is absent (stored as 0), so later launches
		// keep the first date, and counts this process start as one more launch.
		AppRate.with(this)
				.setLaunchTimes(3)
				.setInstallDays(0)
				.setRemindInterval(3)
				.setMessage(R.string.rate_popup_text)
				.monitor();

	}

}
