/*
 * Counts up atomically from 1000, so callers on any thread each get a distinct code, the first
 * being 1001.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of the app share one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
