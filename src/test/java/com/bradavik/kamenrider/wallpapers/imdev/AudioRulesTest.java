/*
 * Checks the audio player's playlist rules under Robolectric: a saved playlist file reads back
 * whole, the playlist manager service reports each load and expand outcome through local
 * broadcasts, and the end of a track picks the next one according to the repeat and shuffle modes.
 * setUp registers one receiver that turns each manager broadcast into a short string in heard.
 * Each test then compares heard with the ordered outcomes it expects. Manager intents go through
 * app.startService and are then run by AudioTestSupport.runStartedServices, so their broadcasts
 * are already in heard when manager returns.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    /**
     * Manager actions are PREFIX + "action." + name and its broadcasts PREFIX + "broadcast." +
     * name; their extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.";
    private static final String EXTRA = "com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.";
    /**
     * One file in the app's private files, shared by the direct saves and by the manager's LOAD
     * and EXPAND intents, so each step overwrites what the last one left.
     */
    private static final String FILE = "Audioplayer_1601478879_a3388383f4_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in arrival order, each as the bare broadcast name, then a space and the STATUS
     * extra when one was sent.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Without this the receiver from setUp stays in the static broadcast manager, and a later
        // test's broadcasts would be recorded into this instance's list.
        AudioTestSupport.clearStatics();
    }

    @Before
    public void setUp() throws Exception {
        AudioTestSupport.registerMedia();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 characters dropped after PREFIX are "broadcast.", so PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void playlistFileKeepsEveryFieldAndItsAge() throws Exception {
        Playlist playlist = AudioTestSupport.tonePlaylist(app);
        // Every field gets a non-default value, so the round trip proves each one is written: an
        // artist on one item, both modes, a shuffled order and a current index.
        playlist.items.get(1).artist = "The Tuning Forks";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        // Backdates the build time by 25 hours (90,000,000 ms), one hour past the 86,400,000 ms
        // limit used below.
        playlist.timestamp -= 25 * 3600 * 1000L;
        new Playlist.Serializer(playlist).save(app, FILE);

        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.load(app, FILE);
        // The playlist is rebuilt from the loaded serializer; matches and the field checks then
        // compare it with the original.
        Playlist loaded = new Playlist(serializer, app);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.id, loaded.id);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, 2, playlist.timestamp),
                Arrays.asList(loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex(), loaded.timestamp));

        // Saved again, the playlist keeps the time it was built, so a day after that it is stale.
        new Playlist.Serializer(loaded).save(app, FILE);
        // Four LOADs, each expected to broadcast exactly one outcome: a 24-hour limit on the
        // 25-hour-old file gives STALE, a limit of 0 loads the same file, garbage bytes give
        // ERROR_LOADING and a missing file gives NOT_FOUND.
        manager("LOAD", EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager("LOAD", EXTRA + "MAX_AGE_MILLISECS", 0L);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        manager("LOAD", EXTRA + "MAX_AGE_MILLISECS", 0L);
        app.deleteFile(FILE);
        manager("LOAD", EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
        // readStatus keeps the last outcome, so after the final LOAD it reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1601478879_a3388383f4_PlaylistManager.readStatus(app));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        Playlist playlist = AudioTestSupport.tonePlaylist(app);
        playlist.setCurrentIndex(2);
        // Three tracks with the last one current and repeat not yet set: a completed track ends
        // the list with -1, while a manual skip wraps to 0. next also moves the current index, and
        // the later expectations rely on that.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track (0) only when it completed; a manual skip still
        // moves on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is fixed by hand so the result does not depend on a random shuffle. Current
        // index 1 is last in it, so ALL_TRACKS wraps to its head, 2, and then goes on to 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        // Two steps back from track 0 end on track 1.
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setPlaylist(playlist);
        // Starts the last track (index 2) with repeat OFF and sequential order.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX", 2), 0, 1);
        // Lets the main-looper work queued by the play request run before the track's completion
        // is simulated.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // With repeat OFF, completing the last track leaves nothing to advance to, so the service
        // stops.
        service.onCompletion(service.player.mediaPlayer);
        assertTrue(service.isStopped());
    }

    @Test
    public void managerReportsEachOutcomeOnce() throws Exception {
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.name = "Audioplayer_1601478879_a3388383f4/playlist_13";
        seed.ownerClass = Audioplayer_1601478879_a3388383f4.class.getName();
        // The seed has a name and an owner but no tracks; EXPAND fills in the tracks from the
        // resource arrays that expandIntent names.
        Audioplayer_1601478879_a3388383f4_PlaylistManager.setCurrentPlaylist(seed.build());
        manager("EXPAND", EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING true makes the manager also save and report it, in this order and
        // each only once.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = Audioplayer_1601478879_a3388383f4_PlaylistManager.getCurrentPlaylist();
        // matches still holds against a freshly built, trackless seed, so it does not depend on
        // the tracks, which now number 3.
        assertTrue(expanded.matches(seed.build()));
        assertEquals(3, expanded.getTrackCount());
        // The player, holding no playlist yet, plays from the one just expanded.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TRACK_INDEX", 2), 0, 1);
        assertEquals("Tone E", service.getTrackTitle());

        heard.clear();
        Audioplayer_1601478879_a3388383f4_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1601478879_a3388383f4_PlaylistManager.class).create().get();
        // The CANCEL goes through the start path first, and the expand then run directly on this
        // thread is dropped; idling delivers the resulting error broadcast.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent(EXTRA + "SAVE_AFTER_EXPANDING", false));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);

        heard.clear();
        // A later expand, started normally with id 2 and run on the service's worker thread, is
        // not cancelled. With saving off it broadcasts only PLAYLIST_EXPANDED, and await waits up
        // to 5 s for that broadcast.
        manager.onStartCommand(expandIntent(EXTRA + "SAVE_AFTER_EXPANDING", false), 0, 2);
        AudioTestSupport.await(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
    }

    /**
     * Sends one manager intent and runs it to completion. EXPAND takes a Boolean through
     * expandIntent; any other action gets FILENAME plus the value as a Long, so a value of the
     * wrong type fails with a ClassCastException. No playback service is passed, which works only
     * while none of the started intents targets AudioService.
     */
    private void manager(String action, String extra, Object value) throws Exception {
        Intent intent = action.equals("EXPAND") ? expandIntent(extra, (Boolean) value) : new Intent(PREFIX + "action." + action)
                .setClass(app, Audioplayer_1601478879_a3388383f4_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(extra, (Long) value);
        app.startService(intent);
        AudioTestSupport.runStartedServices(null);
    }

    private Intent expandIntent(String extra, boolean save) {
        // The four resource-array ids tell the manager where the track files, titles, descriptions
        // and types come from; save decides whether the expanded playlist is written to FILE.
        return new Intent(PREFIX + "action.EXPAND").setClass(app, Audioplayer_1601478879_a3388383f4_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1601478879_a3388383f4_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1601478879_a3388383f4_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1601478879_a3388383f4_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1601478879_a3388383f4_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(extra, save);
    }
}
