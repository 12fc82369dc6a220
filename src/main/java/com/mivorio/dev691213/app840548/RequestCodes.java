package com.mivorio.dev691213.app840548;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so PendingIntents made for different requests do not replace each other.
 */
final class RequestCodes
{
	private static final AtomicInteger counter = new AtomicInteger();

	/**
	 * Counts from 1 in each process; codes start over when the process ends.
	 */
	static int next()
	{
		return counter.incrementAndGet();
	}
}
