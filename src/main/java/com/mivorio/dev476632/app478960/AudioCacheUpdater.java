package com.mivorio.dev476632.app478960;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH) in that file, and broadcasts SAVED, CANCELLED or ERROR with
 * the request's extras, AUTOPLAY among them.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev476632.app478960.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.PATH");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && key != null && path != null) {
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			try {
				if (cache == null) {
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					try {
						cache.load(file);
					} catch (FileNotFoundException e) {
						// a file that was never saved starts empty
					}
				}
				cache.setFilePath(key, path);
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				cache.save(file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcastResult(result, intent);
	}
}
