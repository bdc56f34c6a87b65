/*
 * Keeps decoded gallery images in one process-wide LRU cache sized by bitmap memory. getDrawable
 * returns a hit at once; on a miss it starts the given ImageLoadTask, which decodes the asset and
 * stores it back through put. Least recently used images are evicted when the total exceeds the
 * budget.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * The shared memory cache of decoded gallery images, keyed by asset path.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache() {
        // An eighth of the heap, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in KiB to match the budget's unit; a bitmap under 1 KiB counts as 0.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        // Synchronized, so two first calls on different threads still create only one instance.
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Returns the cached image, or null after starting the task that loads it.
     */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        // With a null task this is a plain lookup.
        if (drawable == null && task != null) {
            // The thread pool lets several images decode in parallel rather than one after
            // another; an AsyncTask can be executed only once, so each miss needs a fresh task.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
