/*
 * Tests the soundboard service by sending it action intents through onStartCommand and reading
 * Robolectric's shadow media player, audio manager and foreground notification after each one. The
 * service is created once, and its playlist is set on the instance that its binder refers to.
 * start() builds each action from ACTION plus a verb and idles the looper so the playback change
 * has happened. tearDown clears AudioTestSupport's static state so later tests start fresh.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix that start() and the URL intent add verbs such as PLAY, PAUSE and SKIP to.
     */
    private static final String ACTION = "com.bradavik.kamenrider.wallpapers.imdev.soundboard.action.";

    private SoundboardService service;

    @After
    public void tearDown() throws Exception {
        AudioTestSupport.clearStatics();
    }

    @Test
    public void actionsPlayPauseSkipAndStopWithFocusAndNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioTestSupport.registerMedia("http://sounds.invalid/bell.wav");
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // The binder's reference leads back to the service, and the playlist is set through it as
        // a bound client would set it.
        SoundboardService bound = (SoundboardService) ((ServiceBinder<?>) service.onBind(new Intent())).reference.get();
        bound.setPlaylist(AudioTestSupport.tonePlaylist(app));
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(AudioManager.class));

        start("PLAY", 0);
        assertEquals(State.STARTED, player().getState());
        // Playing requests transient focus that lets other audio duck rather than stop.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertEquals("Tone A (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));

        // Playing the index that is already loaded starts it over: a position of 600 goes back to
        // 0.
        player().setCurrentPosition(600);
        start("PLAY", 0);
        assertEquals(0, player().getCurrentPositionRaw());

        start("PAUSE", -1);
        assertEquals(State.PAUSED, player().getState());
        // Pausing must abandon the same focus request that playing made.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        start("PLAY_IF_PAUSED", -1);
        assertEquals(State.STARTED, player().getState());
        // An audio-becoming-noisy broadcast, such as headphones being unplugged, must pause
        // playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(State.PAUSED, player().getState());
        // PLAY_IF_PAUSED resumes playback, and PAUSE_IF_PLAYING then takes it back to paused.
        start("PLAY_IF_PAUSED", -1);
        start("PAUSE_IF_PLAYING", -1);
        assertEquals(State.PAUSED, player().getState());

        // From Tone A, SKIP moves to the next title and plays it even though playback was paused.
        // REWIND then returns to Tone A.
        start("SKIP", -1);
        assertEquals("Tone C sharp", service.getTrackTitle());
        assertEquals(State.STARTED, player().getState());
        start("REWIND", -1);
        assertEquals("Tone A", service.getTrackTitle());

        Intent url = new Intent(ACTION + "URL", Uri.parse("http://sounds.invalid/bell.wav"));
        // The URL action carries the address as the intent's data. The service must load that
        // source and start playing it.
        service.onStartCommand(url, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource("http://sounds.invalid/bell.wav"), player().getDataSource());
        assertEquals(State.STARTED, player().getState());

        start("STOP", -1);
        // Stopping must leave the Stopped state and end the foreground notification.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void start(String action, int index) {
        Intent intent = new Intent(ACTION + action);
        // An index of -1 leaves the track-index extra off the intent entirely.
        if (index >= 0) {
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(service.player.mediaPlayer);
    }
}
