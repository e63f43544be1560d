package com.evnevio.cakmadae;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads SDK wrapper that fills the screens' content-ad layout: the SDK is an outside
 * service that is not rebuilt here, so no ad is loaded and the layout stays empty.
 */
final class AdHelper {

	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	static void onActivityRestart() {
	}
}
