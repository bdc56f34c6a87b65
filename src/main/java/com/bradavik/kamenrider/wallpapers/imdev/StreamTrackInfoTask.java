/*
 * Reads a track's tags in the background: load points a metadata retriever at the given path or
 * URL, and readTags turns the retriever's tags into a LoadedAudio and releases it.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on the device or on a server.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    LoadedAudio load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Web URLs go through the overload that takes a header map, here an empty one; anything
        // else is treated as a local path.
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
        return readTags(retriever);
    }
}
