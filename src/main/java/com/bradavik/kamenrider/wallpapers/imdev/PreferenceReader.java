/*
 * Reads the theme from the application's manifest info and the name from the app_name string
 * resource; getThemeResId returns 0 when the application declares no theme.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;

/**
 * Reads the app's settings.
 */
public final class PreferenceReader {

    private PreferenceReader() {
    }

    /**
     * @return the resource id of the app's theme
     */
    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * @return the app's name
     */
    public static String getName(Context context, int themeResId) {
        return context.getString(R.string.app_name);
    }
}
