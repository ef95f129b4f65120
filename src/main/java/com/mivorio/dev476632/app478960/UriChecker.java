package com.mivorio.dev476632.app478960;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class UriChecker {
	/** Schemes the web view loads itself, and those the website screen hands to known apps. */
	private static final List<String> KNOWN_SCHEMES = Arrays.asList("http", "https", "file", "about",
			"data", "javascript", "content", "blob", "tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube");
	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriChecker() {
	}

	/** A scheme of some app's own, such as this app's "mivorio", that only that app opens. */
	static boolean isCustomScheme(Uri uri) {
		String scheme = uri.getScheme();
		return scheme != null && !KNOWN_SCHEMES.contains(scheme.toLowerCase(Locale.US));
	}

	/** An address without a scheme, which no app can be asked to open. */
	static boolean isUnsupported(Uri uri) {
		String scheme = uri.getScheme();
		return scheme == null || scheme.length() == 0;
	}

	/** The address as a person reads it, with escapes decoded. */
	static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Shortens a long address to its start and an ellipsis. */
	static String formatForDisplay(String url) {
		return url.length() > MAX_DISPLAY_LENGTH ? url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : url;
	}

	/** A tel: address holding just the number, without "//" or parameters. */
	static Uri toPhoneUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		int semicolon = number.indexOf(';');
		if (semicolon >= 0) {
			number = number.substring(0, semicolon);
		}
		return Uri.parse("tel:" + number);
	}
}
