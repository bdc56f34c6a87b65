/*
 * Has a single constant, the stream player, returned for every context.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * The kind of player the audio screens drive.
 */
public enum PlayerType {
    STREAM
}
