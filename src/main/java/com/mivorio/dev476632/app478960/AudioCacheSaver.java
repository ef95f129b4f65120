package com.mivorio.dev476632.app478960;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files, and
 * broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.mivorio.dev476632.app478960.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app478960.AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, cacheFileNotification(this));
	}

	/** The notification that the cache file services show while they run in the foreground. */
	static android.app.Notification cacheFileNotification(android.content.Context ctx) {
		return new NotificationCompat.Builder(ctx, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(ctx.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(filename));
				result = cancelled ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
