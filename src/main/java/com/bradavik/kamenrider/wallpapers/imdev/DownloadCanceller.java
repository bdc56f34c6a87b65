/*
 * Defines a two-call stop contract: cancel requests a stop, and isCancelled reports whether one
 * was requested.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Lets one thread ask a load, save or download running on another to stop.
 */
public interface DownloadCanceller {

    void cancel();

    boolean isCancelled();
}
