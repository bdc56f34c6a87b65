/*
 * Holds a cancel request as a single volatile flag: cancel sets it for good, and isCancelled reads
 * it without locking.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * A DownloadCanceller that is set on one thread and polled on another.
 */
public class CancelFlag implements DownloadCanceller {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
