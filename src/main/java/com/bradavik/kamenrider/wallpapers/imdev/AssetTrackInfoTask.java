/*
 * Reads a track's tags from an asset through MediaMetadataRetriever and hands them to the base
 * task's readTags.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset; the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    LoadedAudio load(AssetFileDescriptor fd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length select the asset's own bytes, because an asset descriptor can
            // point into the larger package file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            // This runs even when setDataSource or readTags throws.
            fd.close();
        }
    }
}
