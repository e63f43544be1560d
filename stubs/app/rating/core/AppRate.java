package app.rating.core;

import android.content.Context;

/**
 * Small replacement for the rating library's entry point: one instance per application holding the
 * thresholds and the prompt text that the application configures. (Robolectric makes a new
 * application for each test in the same process, so a process-wide instance would keep the first
 * test's context.)
 */
public final class AppRate {

	public static final class DialogOptions {
		public int textResId;
	}

	private static AppRate instance;

	public final Context context;
	public final DialogOptions dialog = new DialogOptions();
	public int minLaunches;
	public int minDays;
	public int remindInterval;

	private AppRate(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized AppRate getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppRate(context);
		}
		return instance;
	}
}
