package com.mivorio.dev476632.app478960;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad and screen-tracking service, which is not rebuilt: it starts screens,
 * counts the screens stopped since the last reset, and shows no ads and fetches nothing.
 */
public final class ActivityTracker {
	private static int stoppedCount;
	private static String lastStopped;

	private ActivityTracker() {
	}

	public static void launch(Activity activity, ActivityLauncher launcher) {
		launcher.launch();
	}

	/** The ad banner would go into the layout; this stand-in leaves it empty. */
	public static void showBanner(Activity activity, LinearLayout layout) {
	}

	public static void onActivityStopped(Activity activity) {
		stoppedCount++;
		lastStopped = activity.getClass().getName();
	}

	public static void reset() {
		stoppedCount = 0;
		lastStopped = null;
	}
}
