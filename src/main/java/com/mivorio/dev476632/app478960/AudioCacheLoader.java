package com.mivorio.dev476632.app478960;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new map, registers it under the file's name, and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends AudioCacheFileService {
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev476632.app478960.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				cache.load(getFileStreamPath(filename));
				if (!cancelled) {
					AudioCacheService.registerCache(filename, cache);
				}
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcastResult(result, new Intent().putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
