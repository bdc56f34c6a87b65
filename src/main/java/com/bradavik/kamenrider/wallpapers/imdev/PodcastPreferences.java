/*
 * Reports the player type; the context is not read and every call returns STREAM.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;

/**
 * The audio player's settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
