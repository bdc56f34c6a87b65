package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the audio tests share: media the shadow player knows, and the app's own tracks.
 */
final class AudioTestSupport {

    private AudioTestSupport() {
    }

    /**
     * Lets the shadow media player play the app's asset tones (assets come as file descriptors,
     * which the shadow keys by the descriptor; all are keyed as one here) and the given URIs.
     */
    static void registerMedia(String... uris) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * @return the audio player's tracks as its screen builds them
     */
    static Playlist tonePlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audioplayer_1601478879_a3388383f4/playlist_13";
        builder.ownerClass = "com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4";
        return builder.addTracks(context.getResources().getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_files),
                context.getResources().getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_titles),
                context.getResources().getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_descriptions),
                context.getResources().getStringArray(R.array.Audioplayer_1601478879_a3388383f4_track_types)).build();
    }
}
