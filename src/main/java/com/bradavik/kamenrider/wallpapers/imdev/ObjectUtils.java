package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Comparisons that accept null.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
