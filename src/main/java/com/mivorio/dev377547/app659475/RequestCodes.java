package com.mivorio.dev377547.app659475;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one at each call, so that no two pending intents
 * of the app replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
