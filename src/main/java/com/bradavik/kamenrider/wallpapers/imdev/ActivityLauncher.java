/*
 * Starts an activity and swaps the default window animation for the platform's fade in and fade
 * out.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen with the app's transition.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // This must follow startActivity, as it applies to the transition that was just started.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
