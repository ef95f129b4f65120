package com.mivorio.dev476632.app478960;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate that a remote audio file's tags hold.
 */
public class UrlMetadataTask extends MetadataTask<String> {

	public UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo read(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return AssetMetadataTask.toStreamInfo(retriever);
		} finally {
			retriever.release();
		}
	}
}
