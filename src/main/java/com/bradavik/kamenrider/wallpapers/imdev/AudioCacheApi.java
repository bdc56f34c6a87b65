/*
 * Contract for a cache of downloaded audio keyed by source URL, with a callback for status
 * changes. AudioCacheMap supplies the records that sit behind it.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.PendingIntent;

/**
 * What the audio cache offers: each key is a source URL whose file can be downloaded into the cache
 * directory, looked up and deleted.
 */
public interface AudioCacheApi {

    boolean isCached(String key);

    boolean download(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String key);

    String getFileName(String key);

    String getCacheDirectory();

    /**
     * Told of every status a key is given.
     */
    interface StatusCallback {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }
}
