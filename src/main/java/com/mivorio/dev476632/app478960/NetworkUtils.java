package com.mivorio.dev476632.app478960;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download paths. The screens hand over the application context when they
 * are created.
 */
final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	static void init(Context ctx) {
		appContext = ctx.getApplicationContext();
	}

	/**
	 * True while a network is connected, and when no screen has handed over a context yet, so
	 * that a request is tried rather than refused unseen.
	 */
	@SuppressWarnings("deprecation")
	static boolean isConnected() {
		if (appContext == null) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** Downloads need a network and writable external storage for the cache. */
	static boolean canDownload() {
		return isConnected() && StorageHelper.isExternalStorageAvailable();
	}
}
