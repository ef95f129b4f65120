package com.mivorio.dev476632.app478960;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write audio cache files for AudioCacheService: each request
 * ends in one local broadcast, BROADCAST_PREFIX plus its result, and a request still running when
 * the service is destroyed ends CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService {
	static final String EXTRA_FILENAME = "com.mivorio.dev476632.app478960.extra.FILENAME";

	volatile boolean cancelled;
	private final String broadcastPrefix;

	AudioCacheFileService(String name) {
		super(name);
		broadcastPrefix = "com.mivorio.dev476632.app478960." + name + ".broadcast.";
	}

	/** Services started with startForegroundService show the download channel's notification. */
	void startInForeground() {
		Notification notification = new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.build();
		startForeground(R.id.audio_cache_file_notification, notification);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	void broadcastResult(String result, Intent extras) {
		Intent broadcast = new Intent(broadcastPrefix + (cancelled && !"ERROR".equals(result) ? "CANCELLED" : result));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
