package com.mivorio.dev476632.app478960;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate that an audio file among the app's assets holds.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo read(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return toStreamInfo(retriever);
		} finally {
			retriever.release();
			afd.close();
		}
	}

	/** A file is always there to play: its status reads online, with its tagged title. */
	static StreamInfo toStreamInfo(MediaMetadataRetriever retriever) {
		StreamInfo info = new StreamInfo();
		info.status = 1;
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.songTitle = title != null ? title : "";
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
		return info;
	}
}
