/*
 * Keeps the one Application object in a static field, so code such as the audio cache can reach a
 * Context without being handed one.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Application;

/**
 * The app's Application; gives code without a Context of its own the app's context.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public AndromoApplication() {
        // Set here, since content providers start before onCreate.
        instance = this;
    }

    /**
     * This is null only before the platform has constructed the Application.
     */
    public static AndromoApplication getInstance() {
        return instance;
    }
}
