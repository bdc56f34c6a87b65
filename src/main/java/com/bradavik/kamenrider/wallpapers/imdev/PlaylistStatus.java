/*
 * Names the stages of loading, expanding and saving a playlist with their success, error and
 * cancel outcomes, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Where the playlist manager stands with a playlist; the name is stored in preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
