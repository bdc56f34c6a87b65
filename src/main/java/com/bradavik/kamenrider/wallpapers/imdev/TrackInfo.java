/*
 * Holds the artist, album and year tags filled in by readTags; the constructor turns nulls into
 * "", so callers can use the fields without null checks.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * A track's artist, album and year from its tags; a missing tag is "".
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }
}
