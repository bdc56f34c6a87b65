/*
 * Holds the result of a track info lookup: a title that is never null, plus either tag data for a
 * file or listener counts and bitrate for a station. The other fields are package-private and set
 * after construction, and one shared empty instance marks a lookup that found nothing.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * What a track info lookup found: the title playing, and either the track's tags or, for a live
 * stream, its station's status.
 */
public class LoadedAudio {

    private static final LoadedAudio EMPTY = new LoadedAudio("", null);

    private final String title;
    // The track's tags; null for a station.
    final TrackInfo trackInfo;
    // The station's status: non-zero while it is on the air.
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    // In kbps.
    int bitrate;

    LoadedAudio(String title, TrackInfo trackInfo) {
        this.title = (title != null) ? title : "";
        this.trackInfo = trackInfo;
    }

    /**
     * @return the one result that stands for "nothing found"; compare it by identity
     */
    public static LoadedAudio empty() {
        return EMPTY;
    }

    /**
     * @return the title playing, or "" when unknown
     */
    public String getTitle() {
        return title;
    }
}
