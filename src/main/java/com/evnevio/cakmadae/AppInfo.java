/*
 * Two static helpers: one reads the string resource id of the application label, the other turns a
 * resource id into its text; the class has no instances.
 */
package com.evnevio.cakmadae;

import android.content.Context;

/**
 * The app's name, the fallback text of the share message.
 */
final class AppInfo {

	private AppInfo() {
	}

	/** The string resource id of the application label. */
	static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
