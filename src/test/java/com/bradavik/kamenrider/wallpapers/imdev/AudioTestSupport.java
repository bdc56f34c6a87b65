/*
 * Helpers the audio tests share, which do what the system would do outside Robolectric. They
 * register playable media with the shadow player, reset statics between tests, wire services up
 * for binding, deliver started-service intents and wait on background work. registerMedia calls
 * clearStatics itself, so a test's setup needs only that one call. runStartedServices is meant to
 * follow app.startService, and it handles every queued start before it returns.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the audio tests share: media the shadow player knows, and the app's own tracks.
 */
final class AudioTestSupport {

    private AudioTestSupport() {
    }

    /**
     * Prepares a test of the audio parts: clears the statics an earlier test left, and lets the
     * shadow media player play the app's asset tones (assets come as file descriptors, which the
     * shadow keys by the descriptor; all are keyed as one here) and the given URIs.
     */
    static void registerMedia(String... uris) throws Exception {
        // Cleared first, so a test can call this alone at setup.
        clearStatics();
        // Every file descriptor, at any offset, maps to the one key "asset", so a single media
        // entry covers every asset tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Each source gets a 60,000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (String uri : uris) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /**
     * Drops what the app keeps in statics and Robolectric does not reset: the local broadcast
     * manager, with the receivers of the screens and services a test made, and the cache
     * registry. A new process would start without them.
     */
    static void clearStatics() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static singleton makes the next getInstance build a new manager with no
        // receivers.
        instance.set(null, null);
        // Registers null under the cache file's name, replacing whatever an earlier test
        // registered there.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Builds the playback service and lets the app bind it, as the system would.
     */
    static AudioService bindableAudioService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // The service must be created first, because the binder handed to the app is the one
        // returned by its onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /**
     * Builds the cache service and lets the app bind it with the intent the audio player binds it with.
     */
    static AudioCacheService bindableCacheService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Keyed by this exact intent, so only a bind made with an intent equal to new Intent(app,
        // AudioCacheService.class) receives the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Hands each service the app started to it, as the system would: to the running playback
     * service, else to a new instance that runs the intent and is then destroyed.
     *
     * @return the intents run
     */
    static List<Intent> runStartedServices(AudioService audioService) throws Exception {
        List<Intent> intents = new ArrayList<>();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first runs pending main-thread work, so any services it starts are in the queue
        // before the queue is drained.
        ShadowLooper.idleMainLooper();
        // getNextStartedService is called again after each intent, so services started while one
        // is being handled are run in the same call.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            // Every started intent must name its component explicitly; one without a component
            // fails here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric lists bindings too: the player binds these two, and starts neither so.
            if ((type == AudioCacheService.class && intent.getAction() == null)
                    || "com.bradavik.kamenrider.wallpapers.imdev.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            intents.add(intent);
            if (type == AudioService.class) {
                // When a started intent targets AudioService, the caller must pass its running
                // service; a null one fails here.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                // Every other service gets a fresh instance per intent, created and started with
                // id 1.
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                // An IntentService works on its own thread, so this polls up to 1000 × 10 ms (10
                // s) until it calls stopSelf with id 1, which means the intent is done. Other
                // services are destroyed at once.
                for (int i = 0; i < 1000 && controller.get() instanceof IntentService && shadowOf(controller.get()).getStopSelfId() != 1; i++) {
                    Thread.sleep(10);
                }
                controller.destroy();
            }
            // Delivers the broadcasts and posts left by this intent before the next intent is
            // handled.
            ShadowLooper.idleMainLooper();
        }
        return intents;
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition before each sleep, for at most 500 × 10 ms (5 s). On timeout it
        // returns quietly and leaves the failure to the caller's assertion.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Saves the audio player's playlist file with the given tracks, as the playlist manager
     * would have saved it a moment ago.
     */
    static void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audioplayer_1601478879_a3388383f4/playlist_13";
        builder.ownerClass = "com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4";
        // The titles also serve as the descriptions.
        Playlist playlist = builder.addTracks(files, titles, titles, types).build();
        // Written under the same file name that the playlist manager reads and writes for this
        // player.
        new Playlist.Serializer(playlist).save(context, "Audioplayer_1601478879_a3388383f4_playlist.json");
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
