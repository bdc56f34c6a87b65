/*
 * Every method here has an empty body and ignores its arguments, so no call changes the container
 * or any state.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app's ad network is an outside service and is not part of
 * this build. Loading an ad shows nothing and leaves the ad container as it is.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Loads an inline ad into the container; the stand-in shows none. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Loads an ad for the given placement into the container; the stand-in shows none. */
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    /** Forgets the ads loaded so far. */
    public static void reset() {
    }
}
