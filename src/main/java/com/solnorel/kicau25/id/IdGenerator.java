package com.solnorel.kicau25.id;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a fresh one on each call, process-wide.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
