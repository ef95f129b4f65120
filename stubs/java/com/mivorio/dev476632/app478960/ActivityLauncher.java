package com.mivorio.dev476632.app478960;

import android.app.Activity;
import android.content.Intent;

/**
 * STAND-IN, part of the ad and screen-tracking service (see ActivityTracker): a screen start,
 * held until ActivityTracker carries it out.
 */
public class ActivityLauncher {
	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	void launch() {
		activity.startActivity(intent);
	}
}
