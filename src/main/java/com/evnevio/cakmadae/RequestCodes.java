/*
 * Hands out increasing integers from one shared counter.
 */
package com.evnevio.cakmadae;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	/** A code not handed out before in this process. */
	static int next() {
		// The counter starts at 0, so the first code is 1; the increment is atomic, so concurrent
		// callers get distinct values.
		return last.incrementAndGet();
	}
}
