/*
 * Reads single theme attributes through obtainStyledAttributes, recycling each TypedArray once its
 * value has been read.
 */
package com.evnevio.cakmadae;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and style references from a theme, for tinting the music controls.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour value of a theme attribute, or 0 if it is unset. */
	static int getAttrColor(Context context, int attrRes) {
		// Index 0 in the TypedArray is the one attribute requested here.
		TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
		try {
			return a.getColor(0, 0);
		} finally {
			// The return value is computed before the finally block runs, so recycling here does
			// not affect the result.
			a.recycle();
		}
	}

	/** The resource id that a theme attribute references, or 0 if it is unset. */
	static int getAttrResourceId(Context context, int attrRes) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The text-colour helpers below read the theme of the context they are given, so pass them a
	 * context made by this method to read a specific theme.
	 */
	static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour (android:textColorPrimary) of the theme. */
	static int getTextColor(Context themedContext) {
		return getAttrColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour (android:textColorSecondary) of the theme, or fallbackColor. */
	static int getSecondaryColor(Context themedContext, int fallbackColor) {
		// Unlike getTextColor, the caller supplies the value used when the attribute is unset,
		// instead of 0.
		TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			return a.getColor(0, fallbackColor);
		} finally {
			a.recycle();
		}
	}
}
