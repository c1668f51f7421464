package com.mivorio.dev729177.app802314;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers that differ on every call, used as PendingIntent request codes. */
public class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	static int next() {
		return last.incrementAndGet();
	}
}
