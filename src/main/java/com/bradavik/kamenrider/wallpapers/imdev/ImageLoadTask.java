/*
 * Carries one asset image from disk to an ImageView. Asset manager, resources and cache are taken
 * from the view when the task is created. The image is decoded on a worker thread, stored in the
 * shared ImageCache and shown on the main thread, but only if the view is still alive and its tag
 * still equals the asset path.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset image off the main thread, keeps it in the {@link ImageCache} and shows it in
 * its view, unless the view's tag has since been set to another path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * Weak, so a pending decode does not keep a discarded view alive; the view may be gone by
     * onPostExecute.
     */
    private final WeakReference<ImageView> target;
    private final String assetPath;
    private final AssetManager assets;
    private final Resources resources;
    private final ImageCache cache;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = new WeakReference<>(target);
        this.assetPath = assetPath;
        // Taken on the creating thread, so doInBackground never touches the view.
        assets = target.getContext().getAssets();
        resources = target.getResources();
        cache = ImageCache.getInstance(target.getContext());
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try (InputStream in = assets.open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode; then nothing is cached or
            // shown.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // Cached from the worker thread, which android.util.LruCache allows because its
            // methods are synchronized.
            cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView view = target.get();
        // A recycled view whose tag was reset to another path keeps its newer image; the caller
        // must set the tag to assetPath, or the image is cached but never shown.
        if (drawable != null && view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
