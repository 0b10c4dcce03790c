package com.renlavik.radiopetrecere2016;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for the process, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
