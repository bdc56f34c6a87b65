/*
 * Drives the audio player screen as a user would. open starts the app, clicks the home list at
 * position 13 and builds the screen from the intent that click starts. setUp registers test media
 * and the bindable cache and audio services. After each action, runStartedServices delivers what
 * the screen started to those services. The tests check list rows, playback controls, repeat and
 * shuffle, sharing, and the cache binding and merge, and tearDown clears shared statics.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {

    /**
     * Prefix of the playlist manager actions the screen sends.
     */
    private static final String MANAGER = "com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.";

    private final Context app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private AudioCacheService cache;

    @After
    public void tearDown() throws Exception {
        AudioTestSupport.clearStatics();
    }

    @Before
    public void setUp() throws Exception {
        AudioTestSupport.registerMedia();
        // The screen binds to these same instances, so tests can call them directly to check what
        // the screen did.
        cache = AudioTestSupport.bindableCacheService();
        service = AudioTestSupport.bindableAudioService();
    }

    @Test
    public void listIsBuiltSavedLoadedAndRefreshed() throws Exception {
        ActivityController<Audioplayer_1601478879_a3388383f4> first = open();
        // On a first open, the screen asks the manager both to LOAD and to EXPAND the playlist.
        List<String> actions = actions(AudioTestSupport.runStartedServices(service));
        assertTrue(actions.contains(MANAGER + "LOAD") && actions.contains(MANAGER + "EXPAND"));
        assertEquals("Tone C sharp", rowText(first.get(), 1, R.id.row_title));
        assertEquals("A plain 659 Hz tone, two seconds long.", rowText(first.get(), 2, R.id.row_description));
        // Destroying the screen and opening it again shows whether the saved list is reused.
        first.pause().stop().destroy();

        Audioplayer_1601478879_a3388383f4 screen = open().get();
        actions = actions(AudioTestSupport.runStartedServices(service));
        // The second open loads the saved list without EXPAND.
        assertTrue(actions.contains(MANAGER + "LOAD") && !actions.contains(MANAGER + "EXPAND"));
        assertEquals("Tone C sharp", rowText(screen, 1, R.id.row_title));

        Menu menu = shadowOf(screen).getOptionsMenu();
        // Refresh keeps its action view expanded while EXPAND is pending and collapses it once the
        // request is delivered.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(actions(AudioTestSupport.runStartedServices(service)).contains(MANAGER + "EXPAND"));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Three rows after the refresh.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The home button starts HomeActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        ActivityController<Audioplayer_1601478879_a3388383f4> controller = open();
        Audioplayer_1601478879_a3388383f4 screen = controller.get();
        AudioTestSupport.runStartedServices(service);
        // tapRow delivers the play request, so the title, the pause button and the row's state
        // marker have already changed when it returns.
        tapRow(screen, 1);
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // Advancing the looper clock by 2 s moves the shown position to 0:02, against a 60000 ms
        // total shown as 1:00.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals("1:00", text(screen, R.id.time_total));

        // A user-made change, with fromUser set to true, seeks the service to that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getCurrentPosition());

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Next and then prev bring playback back to the track first tapped.
        click(screen, R.id.next);
        assertEquals("Tone E", service.getTrackTitle());
        click(screen, R.id.prev);
        assertEquals("Tone C sharp", service.getTrackTitle());

        // Closing the screen leaves playback running in a foreground service with a notification.
        controller.pause().stop().destroy();
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A reopened screen takes the current track and the playing state from the service.
        screen = open().get();
        AudioTestSupport.runStartedServices(service);
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Tapping row 0 starts playback again, so the menu's stop has something to stop.
        tapRow(screen, 0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        AudioTestSupport.runStartedServices(service);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAndShuffleAreShownKeptAndChooseTheNextTrack() throws Exception {
        Audioplayer_1601478879_a3388383f4 screen = open().get();
        AudioTestSupport.runStartedServices(service);
        // The repeat indicator turns on repeating the current song, so the completion below
        // replays row 2's track.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(screen, 2);
        // Invoking the completion listener stands in for the track reaching its end.
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        AudioTestSupport.runStartedServices(service);
        assertEquals("Tone E", service.getTrackTitle());

        // With repeat all, a completion on the last of the three rows moves on to the first row.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        AudioTestSupport.runStartedServices(service);
        assertEquals("Tone A", service.getTrackTitle());

        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A reopened screen keeps the shuffle and repeat modes chosen above.
        screen = open().get();
        AudioTestSupport.runStartedServices(service);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly, so the menu's check marks reflect the current state.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingAndGotoCurrentTrackToasts() throws Exception {
        Audioplayer_1601478879_a3388383f4 screen = open().get();
        AudioTestSupport.runStartedServices(service);
        tapRow(screen, 0);
        // Share starts an ACTION_SEND whose text names the playing track.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheServiceIsBoundTheOldCacheMergedOnceAndRowsSynced() throws Exception {
        String song = "https://music.invalid/song.mp3";
        String oldCache = "Audioplayer_1601478879_a3388383f4_cache.dat";
        // One remote song in the playlist; the old cache marks it present at a file that does not
        // exist.
        AudioTestSupport.savePlaylist(new String[]{song}, new String[]{"Song"}, new String[]{"REMOTE"});
        AudioCacheMap old = new AudioCacheMap();
        old.setPath(song, new File(app.getFilesDir(), "gone.mp3").getPath());
        old.setPresent(song, true);
        old.save(app, oldCache, new CancelFlag());

        ActivityController<Audioplayer_1601478879_a3388383f4> controller = open();
        // Opening the screen starts a load of the old cache file.
        assertTrue(loads(AudioTestSupport.runStartedServices(service)).contains(oldCache));
        // The merge finishes off the test thread, so the test waits for the old file to be
        // deleted.
        AudioTestSupport.await(() -> !app.getFileStreamPath(oldCache).exists());
        assertFalse(app.getFileStreamPath(oldCache).exists());
        // The bound cache now uses audio_cache.dat and tracks the song merged from the old file.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isTracked(song));

        controller.pause().stop();
        // Stopping the screen unbinds it from every service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        // On restart the old file is not loaded again, so the merge happens only once.
        assertFalse(loads(AudioTestSupport.runStartedServices(service)).contains(oldCache));
        // Syncing the rows finds the recorded file missing and clears the entry's downloaded flag.
        AudioTestSupport.await(() -> !cache.getItem(song).downloaded);
        assertFalse(cache.getItem(song).downloaded);
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** @return the cache files the cache loader was asked to load */
    private static List<String> loads(List<Intent> intents) {
        List<String> files = new ArrayList<>();
        for (Intent intent : intents) {
            // Only intents aimed at the loader class count.
            if (AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())) {
                files.add(intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME"));
            }
        }
        return files;
    }

    /** Opens the screen from the home screen's last entry. */
    static ActivityController<Audioplayer_1601478879_a3388383f4> open() throws Exception {
        Activity home = AppStart.launch();
        // The home screen's content view holds a ListView as its first child.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // performItemClick with a null view still calls the list's item click listener, with
        // position and id both 13.
        list.performItemClick(null, 13, 13);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The screen is built from the intent the home screen started, so it gets the same extras.
        ActivityController<Audioplayer_1601478879_a3388383f4> controller = Robolectric.buildActivity(Audioplayer_1601478879_a3388383f4.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void tapRow(Audioplayer_1601478879_a3388383f4 screen, int position) throws Exception {
        row(screen, position).performClick();
        // Each tap or click is followed by delivering the services it started, so its effects are
        // visible when the helper returns.
        AudioTestSupport.runStartedServices(service);
    }

    private void click(Audioplayer_1601478879_a3388383f4 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        AudioTestSupport.runStartedServices(service);
    }

    static View row(Audioplayer_1601478879_a3388383f4 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 720 by 1280 px makes the RecyclerView bind its visible rows,
        // so a view holder exists for the position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Audioplayer_1601478879_a3388383f4 screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    private static String text(Audioplayer_1601478879_a3388383f4 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
