/*
 * Hands out increasing request codes from one shared atomic counter.
 */
package com.dralerio.sholawathabib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two PendingIntents that the
 * app makes are merged.
 */
final class RequestIdGenerator {

    /**
     * Seeds from the clock's low 16 bits shifted left by 8, so the first code lies between 1 and
     * 16,776,961 and differs between process starts.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

    private RequestIdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
