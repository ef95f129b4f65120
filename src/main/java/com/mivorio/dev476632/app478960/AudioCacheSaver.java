package com.mivorio.dev476632.app478960;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files, and
 * broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends AudioCacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcastResult(result, new Intent().putExtra(EXTRA_FILENAME, filename));
	}
}
