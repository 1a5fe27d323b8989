/*
 * Turns a count of seconds into m:ss, or h:mm:ss once there is at least an hour. Minutes are
 * zero-padded only when hours are shown.
 */
package com.talveno.fntrimani;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * For example, 75 gives "1:15" and 3725 gives "1:02:05".
	 */
	public static String format(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
