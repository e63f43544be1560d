package app.rating.core;

import android.content.Context;

/**
 * Small replacement for the rating library's entry point: one instance per process holding the
 * thresholds and the prompt text that the application configures.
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
		this.context = context;
	}

	/** The one instance for the application that context belongs to. */
	public static synchronized AppRate getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new AppRate(app);
		}
		return instance;
	}
}
