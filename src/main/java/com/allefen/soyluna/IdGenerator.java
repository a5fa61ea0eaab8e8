package com.allefen.soyluna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. With flags 0 a PendingIntent that matches an
 * existing one is returned unchanged, so each request takes a code no other has used. The count
 * starts from the clock, so codes also differ from those of an earlier run of the app, whose
 * PendingIntents may still be held by the system.
 */
public final class IdGenerator
{
	private static final AtomicInteger counter = new AtomicInteger((int)System.currentTimeMillis());

	public static int next() {
		return counter.incrementAndGet();
	}
}
