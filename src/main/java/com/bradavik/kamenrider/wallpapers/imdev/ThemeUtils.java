/*
 * Reads values from a context's theme. Resource ids come from an attribute lookup. Colors and the
 * grid width come from a one-entry styled-attributes array that is recycled right after its single
 * read. A value the theme does not set comes back as 0 or as the caller's fallback.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme gives the attribute, or 0 when it gives none
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag resolves references, so an attribute that points to another resource
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return true when the theme sets a target width for grid columns
     */
    public static boolean isAdaptiveGrid(Context context) {
        return getGridWidth(context) > 0;
    }

    public static int getGridWidth(Context context) {
        // A grid_width the theme does not set reads as 0, which isAdaptiveGrid takes to mean there
        // is no adaptive grid.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.grid_width});
        int width = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return width;
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Recycling hands the array back to the framework, so it must come after the read; a
        // recycled array may not be used again.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
