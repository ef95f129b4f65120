package com.mivorio.dev476632.app478960;

import android.os.AsyncTask;

/**
 * Looks up details of a track in the background and hands them to the listener on the main
 * thread; a failed lookup hands over StreamInfo.empty().
 */
@SuppressWarnings("deprecation")
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo> {

	public interface Listener {
		void onMetadataLoaded(StreamInfo data);

		void onMetadataFailed(StreamInfo data);
	}

	private final Listener listener;
	private volatile boolean failed;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	protected abstract StreamInfo read(P source) throws Exception;

	@Override
	protected final StreamInfo doInBackground(P... sources) {
		try {
			return read(sources[0]);
		} catch (Exception e) {
			failed = true;
			return StreamInfo.empty();
		}
	}

	@Override
	protected final void onPostExecute(StreamInfo info) {
		if (failed) {
			listener.onMetadataFailed(info);
		} else {
			listener.onMetadataLoaded(info);
		}
	}
}
