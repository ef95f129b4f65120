package com.mivorio.dev476632.app478960;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in their extras are kept
 * apart.
 */
final class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return next.getAndIncrement();
	}
}
