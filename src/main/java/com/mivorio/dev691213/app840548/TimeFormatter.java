package com.mivorio.dev691213.app840548;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter
{
	/**
	 * A negative time (unknown) gives the placeholder 0:00.
	 */
	static String format(int ms)
	{
		if (ms < 0)
			return "0:00";

		// Truncates: 3500 ms gives 0:03; 3,723,000 ms gives 1:02:03.
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 since hours take the rest.
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;

		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
