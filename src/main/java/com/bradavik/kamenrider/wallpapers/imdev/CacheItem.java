/*
 * Holds per-key cache state as plain package-visible fields; empty() gives a record with status
 * NONE, not downloaded, an empty path and progress 0.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * One record of the audio cache: where the file of a key is stored, whether it is there, and its
 * status. The status names are part of the STATUS extra of the cache's broadcasts.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    String localPath = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
