/*
 * Turns a millisecond count into minutes:seconds text.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Formats a playing time for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @return the time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05"
     */
    public static String format(int milliseconds) {
        // A negative time shows as 0:00, and the value is truncated, not rounded: 125999 ms gives
        // 125 s, shown as 2:05.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return (seconds / 60) + ":" + ((seconds % 60) < 10 ? "0" : "") + (seconds % 60);
    }
}
