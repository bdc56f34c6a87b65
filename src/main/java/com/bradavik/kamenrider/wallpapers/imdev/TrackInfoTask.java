/*
 * Base for background tag lookups. execute runs the subclass's load on a worker thread, and any
 * exception thrown there becomes a null result. onPostExecute then hands that result to the
 * callback on the main thread. readTags is the shared step that builds a LoadedAudio from a
 * retriever and always releases it.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and ends in its callback: with what was found, or
 * null when the lookup failed. A cancelled lookup calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadedAudio> {

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract LoadedAudio load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final LoadedAudio doInBackground(P... sources) {
        try {
            // Only the first source is read. Calling execute with no arguments throws here, and
            // that throw also ends as a null result.
            return load(sources[0]);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadedAudio loadedAudio) {
        callback.onComplete(loadedAudio);
    }

    /**
     * @return the title, artist, album and year tags of the retriever's source
     */
    static LoadedAudio readTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            return new LoadedAudio(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        } finally {
            // Release sits in finally, so the retriever's resources are freed even when a tag read
            // throws.
            retriever.release();
        }
    }
}
