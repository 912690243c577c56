package nl.nordato.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each time, so that one PendingIntent
 * never replaces another's extras.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
