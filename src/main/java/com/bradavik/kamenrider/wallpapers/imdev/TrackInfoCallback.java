package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Receives the outcome of a track info lookup on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * @param loadedAudio what was found, {@link LoadedAudio#empty()} when the lookup found nothing,
     *                    or null when it failed
     */
    void onComplete(LoadedAudio loadedAudio);
}
