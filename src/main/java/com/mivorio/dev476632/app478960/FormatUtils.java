package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class FormatUtils {
	private FormatUtils() {
	}

	/**
	 * A length in seconds as "m:ss", or "h:mm:ss" from an hour on; 75 gives "1:15" and 3675
	 * gives "1:01:15". A negative length shows as "0:00".
	 */
	static String formatDuration(int seconds) {
		if (seconds < 0) seconds = 0;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * A player position in milliseconds, formatted as formatDuration formats whole seconds.
	 */
	static String formatTime(int millis) {
		return formatDuration(millis / 1000);
	}

	/**
	 * "downloading x of y": the format gets the two byte counts as short sizes, such as "1.5 MB".
	 */
	static String formatProgress(Context ctx, long progress, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(ctx, progress),
				Formatter.formatShortFileSize(ctx, total));
	}

	static String formatProgress(Context ctx, long progress, String format) {
		return String.format(format, Formatter.formatShortFileSize(ctx, progress));
	}

	/**
	 * A byte count in whole KiB, so that files over 2 GiB still fit a progress bar's int range.
	 */
	static int formatSize(long bytes) {
		return (int) (bytes / 1024);
	}
}
