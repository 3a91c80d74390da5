/*
 * Formats a millisecond duration as m:ss, or as h:mm:ss from one hour up, always with US digits.
 */
package com.telnono.music.jojo.siwa123;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Example: 215000 gives "3:35", 3725000 gives "1:02:05". A negative time gives "0:00".
	 */
	static String format(final int ms) {
		// Whole seconds, truncated, so 1999 ms shows as "0:01".
		final int seconds = ms > 0 ? ms / 1000 : 0;
		final int hours = seconds / 3600;
		final int minutes = seconds % 3600 / 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
