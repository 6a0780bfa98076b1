/*
 * Hands out request codes from one process-wide atomic counter, one step above the last on each
 * call, so concurrent callers get distinct values.
 */
package com.mivorio.dev453956.app919610;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    // Seeded from the clock, so that codes of a restarted process differ from those of PendingIntents still alive.
    private static final AtomicInteger lastId = new AtomicInteger((int) ((System.currentTimeMillis() / 10) & 0x3fffffff));

    // A new request code for a PendingIntent.
    public static int next() {
        // Masking the sign bit keeps codes non-negative even after the counter wraps past
        // Integer.MAX_VALUE.
        return lastId.incrementAndGet() & 0x7fffffff;
    }
}
