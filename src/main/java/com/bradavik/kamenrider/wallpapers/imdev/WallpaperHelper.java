/*
 * Answers how a wallpaper can be set: whether the set-as chooser is used, and whether a system
 * set-wallpaper picker exists. It can also open that picker under a chooser.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo becomes the wallpaper where the "Set as" chooser is not the way.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * @return true when a device older than Gingerbread should still go through the "Set as"
     * chooser; such devices set the wallpaper straight from the asset
     */
    public static boolean useSetAsChooser() {
        // Fixed at false, so no device is ever reported as needing the chooser.
        return false;
    }

    /**
     * @return true when a system wallpaper picker can take over after the chooser failed
     */
    public static boolean hasFallback() {
        // resolveActivity returns null when no installed activity handles the action, so this is
        // false on a device with no picker.
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    /**
     * Opens the system wallpaper picker.
     */
    public static void openFallback(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
