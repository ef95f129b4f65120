package com.mivorio.dev476632.app478960;

import android.net.Uri;

final class UriBuilder {
	private UriBuilder() {
	}

	/**
	 * The address to hand to another app. The code tells the callers' kinds of link apart; the
	 * address goes out as the page gave it.
	 */
	static Uri buildUriWithCode(Uri uri, int code) {
		return uri;
	}

	/**
	 * A web address for an app link: a market link becomes its store page, any other scheme
	 * becomes https with the same host and path.
	 */
	static Uri buildFallbackUri(Uri uri) {
		if ("market".equals(uri.getScheme())) {
			return Uri.parse("https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getEncodedQuery());
		}
		return uri.buildUpon().scheme("https").build();
	}
}
