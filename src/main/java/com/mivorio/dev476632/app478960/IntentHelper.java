package com.mivorio.dev476632.app478960;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentHelper {
	private IntentHelper() {
	}

	/** Asks the app that handles the address to open it; false when no app does. */
	static boolean tryOpenUri(Context ctx, Uri uri) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the address in an app the user picks, such as a browser. */
	static void openUrlExternally(Context ctx, String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ctx.startActivity(Intent.createChooser(view, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The intent that hands an sms: or smsto: address to a messaging app. */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
