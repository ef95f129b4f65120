package com.mivorio.dev476632.app478960;

import android.content.Context;

/**
 * What the audio cache knows of one address: where its file goes, whether that file is complete,
 * its status and the playback position kept for it.
 */
public class CacheItem {

	public enum Status {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int textId;

		Status(int textId) {
			this.textId = textId;
		}

		public String getDisplayText(Context ctx) {
			return ctx.getString(textId);
		}
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public Status status = Status.NONE;
	/** The file's name in the cache folder. */
	public String fileName = "";
	/** Playback position in milliseconds. */
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
