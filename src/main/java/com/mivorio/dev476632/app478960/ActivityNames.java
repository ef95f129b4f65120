package com.mivorio.dev476632.app478960;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes: each screen's title is the string named
 * after its class, CLASS_activity_title.
 */
final class ActivityNames {
	private ActivityNames() {
	}

	/** The title of the screen at index, or "" when the index names none. */
	static String getTitle(Context ctx, int index) {
		String[] classes = ctx.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		int id = ctx.getResources().getIdentifier(classes[index] + "_activity_title", "string", ctx.getPackageName());
		return id != 0 ? ctx.getString(id) : classes[index];
	}
}
