package com.allefen.soyluna;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter
{
	/**
	 * Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 75000 gives "1:15".
	 */
	public static String format(final int millis) {
		final int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
