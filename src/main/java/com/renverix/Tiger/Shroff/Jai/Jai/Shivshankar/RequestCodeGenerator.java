package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes unique within the process, so PendingIntents made with them are never merged.
 */
class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    static int next() {
        return counter.incrementAndGet();
    }
}
