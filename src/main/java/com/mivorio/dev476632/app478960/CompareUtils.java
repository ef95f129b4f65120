package com.mivorio.dev476632.app478960;

final class CompareUtils {
	private CompareUtils() {
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a value are not.
	 */
	static boolean areEqual(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
}
