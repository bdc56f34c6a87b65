/*
 * Wraps one MediaPlayer for a single track. It sets audio attributes or a stream type according to
 * the API level and forwards events to AudioService. It also records whether the track is prepared
 * and whether it is a live stream, which together decide whether seeking is allowed. AudioService
 * makes a new instance for each track and releases its MediaPlayer afterwards.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * The media player of one track for {@link AudioService}, which gets its prepared, completion and
 * error events.
 */
class AudioPlayer {

    /**
     * What a player can do with its track.
     */
    enum MediaFeature { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean stream;

    AudioPlayer(final AudioService service) {
        // Audio attributes need Lollipop, so older releases take a stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(service.getAudioStream());
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // This is set before the service is told, so the service's readiness check already
                // sees the track as prepared when playback starts.
                prepared = true;
                service.onPrepared(player);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Sets the item's audio as the source: an asset (under the folder when one is given), or a
     * file path or URL.
     */
    void setDataSource(Context context, AudioItem item, String folder) throws IOException {
        stream = item.type.isStream();
        if (item.isAsset()) {
            // An empty or null folder uses the uri as the asset path, while folder "music" and uri
            // "a.mp3" give "music/a.mp3".
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * A live stream has no position to seek to, and a track none before it is prepared.
     */
    boolean supports(MediaFeature feature) {
        return feature == MediaFeature.SEEK_TO && prepared && !stream;
    }

    void seekTo(int milliseconds) {
        if (supports(MediaFeature.SEEK_TO)) {
            // A seek is silently ignored when it is not supported.
            mediaPlayer.seekTo(milliseconds);
        }
    }
}
