package com.mivorio.dev476632.app478960;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new map, registers it under the file's name, and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev476632.app478960.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app478960.AudioCacheLoader.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				cache.load(getFileStreamPath(filename));
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, cache);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
