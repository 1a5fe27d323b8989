/*
 * Hands out process-wide int ids counting up from 1; getAndIncrement keeps concurrent callers from
 * getting the same id.
 */
package com.talveno.fntrimani;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int nextId() {
		return nextId.getAndIncrement();
	}
}
