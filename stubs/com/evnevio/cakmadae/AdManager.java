package com.evnevio.cakmadae;

import android.content.Context;

/**
 * Stand-in for the ads SDK's start-up: the SDK is an outside service that is not rebuilt here, so
 * init does nothing.
 */
final class AdManager {

	private AdManager() {
	}

	static void init(Context context) {
	}
}
