/*
 * Turns milliseconds into a clock-style label.
 */
package com.evnevio.cakmadae;

import java.util.Locale;

/**
 * Formats a playback position for the time labels.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from one hour up; negative values give "0:00". */
	static String format(int millis) {
		// Negative input is clamped to 0 and the remainder below one second is dropped. For
		// example, 3723000 ms is 3723 s, which gives 1:02:03, and 65000 ms gives 1:05.
		int totalSeconds = Math.max(millis, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device's locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
