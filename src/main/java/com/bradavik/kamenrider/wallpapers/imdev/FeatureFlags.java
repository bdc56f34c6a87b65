/*
 * Exposes fixed feature switches: isWallpaperDisabled returns the constant WALLPAPER_DISABLED,
 * which is false.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * The app's switches for optional features.
 */
public final class FeatureFlags {

    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
