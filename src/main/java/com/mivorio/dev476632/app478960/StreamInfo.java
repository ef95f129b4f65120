package com.mivorio.dev476632.app478960;

/**
 * Statistics of a live stream server, or what an audio file holds. empty() means no details.
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	/** 0 when the stream is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
