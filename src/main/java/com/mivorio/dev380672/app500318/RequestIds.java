/*
 * Hands out increasing ints from one static AtomicInteger, so concurrent callers get distinct
 * codes until the counter wraps; the first call in a process returns 1.
 */
package com.mivorio.dev380672.app500318;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one.
 */
public final class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private RequestIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
