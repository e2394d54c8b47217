package com.ixlerel.dev21732.app674041;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from every other one handed out in this process, so pending intents
 * built with them don't replace each other.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first id is 1. After Integer.MAX_VALUE calls the ids wrap round to negative values.
        return lastId.incrementAndGet();
    }
}
