package com.mivorio.dev476632.app478960;

/**
 * Answers the cache status and kept position of an address, for the list rows.
 */
public interface CacheStatusSource {

	interface StatusListener {
		void onStatusChanged(String anURI, CacheItem.Status status);
	}

	CacheItem.Status getStatus(String anURI);

	int getProgress(String anURI);
}
