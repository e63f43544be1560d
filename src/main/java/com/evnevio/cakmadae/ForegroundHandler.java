/*
 * Provides empty hooks for the app's foreground and background transitions; no instance can be
 * created.
 */
package com.evnevio.cakmadae;

import android.content.Context;

/**
 * Targets of AndromoApplication.dispatchForeground; the app does nothing on these transitions.
 */
final class ForegroundHandler {

	private ForegroundHandler() {
	}

	static void onForeground() {
	}

	static void onBackground(Context appContext) {
	}
}
