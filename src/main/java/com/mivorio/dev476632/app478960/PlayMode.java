package com.mivorio.dev476632.app478960;

/**
 * How an episode plays when the play button is pressed: streamed from its address, or
 * downloaded first and played from the cache. The names are the DEFAULT_PLAY_MODE values.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
