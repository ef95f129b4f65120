/*
 * Checks whether shared external storage is mounted and names the fixed folder on it where
 * downloaded episodes live, so all callers agree on one path.
 */
package com.mivorio.dev476632.app478960;

import android.os.Environment;

import java.io.File;

final class StorageHelper {
	private StorageHelper() {
	}

	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder on external storage that holds the downloaded episodes. */
	@SuppressWarnings("deprecation")
	static File getAudioCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev476632.app478960/cache/audio");
	}
}
