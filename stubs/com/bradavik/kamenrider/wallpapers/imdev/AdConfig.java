/*
 * Holds only the placement enum; never instantiated.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Stand-in for the ad service's settings: where on a screen an ad goes.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
