/*
 * Exercises the audio cache end to end under Robolectric. Tests send intents straight to
 * onStartCommand. runUntil then delivers every intent the services start to one instance per
 * class, kept in running and built on first use, and idles the main looper until a condition
 * holds. A loopback HTTP server serves a normal file, an HTML page, a 404 and a slow stream. A
 * local receiver records the cache and loader broadcasts. tearDown destroys the services, stops
 * the server and clears the static registry, so each test starts clean.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the audio cache through the intents its callers send; the services these start are handed
 * on to one instance per class, as the system would. Files come from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the cache code uses; actions are built as P plus a
     * class-qualified name such as AudioCache.action.DOWNLOAD.
     */
    private static final String P = "com.bradavik.kamenrider.wallpapers.imdev.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * Size of the zero-filled body /song.mp3 serves; the first test checks that the cached file
     * has exactly this length.
     */
    private static final int SONG_BYTES = 100000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching local broadcast in arrival order; received filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Service instances keyed by class name, so every intent for a class reaches the same
     * instance, as it would under the system.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Runs the HTTP handlers on their own threads, so the slow reply does not block other
     * requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * Incremented before each delivery, so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, 200, "audio/mpeg", new byte[SONG_BYTES]));
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", exchange -> reply(exchange, 404, "text/plain", "gone".getBytes()));
        // Trickles data until the client hangs up.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the reply chunked with no declared size, so the client cannot
            // tell how much is left.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // At most 2000 KiB sent over at least 10 s (2000 writes with a 5 ms sleep each),
                // long enough for the cancel test to stop it midway.
                for (int i = 0; i < 2000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException ex) {
                // the download was stopped
            }
        });
        server.setExecutor(executor);
        server.start();
        IntentFilter filter = new IntentFilter();
        // The receiver takes the cache's six broadcast actions plus the loader's two; broadcasts
        // with any other action are never recorded.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager only delivers broadcasts sent through itself, so these are the
        // cache's in-process broadcasts; global ones are not recorded here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test, so every service leaves it.
        for (Service service : running.values()) {
            service.onDestroy();
        }
        server.stop(0);
        // shutdownNow interrupts the handler threads, which ends a slow reply that is still
        // sleeping.
        executor.shutdownNow();
        // The registry is static; a new process would start without it.
        AudioCacheService.registerCache(CACHE, null);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body's size, so the client reads exactly these bytes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent downloadIntent(String uri) {
        // Explicit intent naming the cache service class, with the source URI in the FROM_URI
        // extra.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Builds and creates a cache service and records it, so intents later started for its class
     * reach this same instance.
     */
    private AudioCacheService start() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), cache);
        return cache;
    }

    private void send(Service service, Intent intent) {
        // Recording the service before delivery keeps runUntil from building a second instance of
        // the same class.
        running.put(service.getClass().getName(), service);
        // Calls onStartCommand directly on the test thread, standing in for the system's delivery
        // on the main thread.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Hands every started service its intent and lets the main looper run until done holds.
     */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round; 1000 rounds of at least 10 ms each cap the
        // wait at about 10 s.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 1000);
            Intent next;
            // Drains the startService calls Robolectric has recorded, including ones made while
            // earlier intents in this loop were being delivered.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Service service = running.get(next.getComponent().getClassName());
                // A class with no instance yet, such as a helper service the cache starts, is
                // built and created once here, and send then keeps it.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Service.class)).create().get();
                }
                send(service, next);
            }
            // Runs main-looper work, such as results posted back from worker threads.
            ShadowLooper.idleMainLooper();
            // Gives worker threads and the HTTP server time to make progress between rounds.
            Thread.sleep(10);
        }
    }

    /**
     * Starts a fresh cache, asks for one download and returns once its DOWNLOADED broadcast
     * arrives.
     */
    private AudioCacheService fetched(String uri) throws Exception {
        AudioCacheService cache = start();
        send(cache, downloadIntent(uri));
        runUntil(() -> received("AudioCache.broadcast.DOWNLOADED").size() > 0);
        return cache;
    }

    @Test
    public void downloadLandsInTheCacheFileIsRecordedAndAutoPlays() throws Exception {
        AudioCacheService cache = start();
        // Switching to a cache file that does not exist yet ends in the loader's FILE_NOT_FOUND;
        // waiting for it means the download lands in a loaded, empty cache.
        cache.switchCache(CACHE, false);
        runUntil(() -> received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size() > 0);
        String song = url("/song.mp3");
        List<Boolean> playedWithFile = new ArrayList<>();
        // The autoplay pending intent fires a global broadcast. This receiver records whether the
        // file already existed when it fired, so it shows that play came after the write.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playedWithFile.add(new File(cache.getPath(song)).exists());
            }
        }, new IntentFilter("test.PLAY"));
        // Request code 1 with flags 0 gives a plain broadcast pending intent for test.PLAY.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);

        send(cache, downloadIntent(song).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // Waits for both the cache file's save and the autoplay broadcast.
        runUntil(() -> received("AudioCache.broadcast.SAVED").size() > 0 && playedWithFile.size() > 0);

        String path = cache.getPath(song);
        // Downloaded files are placed inside the cache directory.
        assertTrue(path.startsWith(cache.getCacheDirectory() + "/"));
        assertEquals(SONG_BYTES, new File(path).length());
        // DOWNLOADED carries the final path in TO_PATH, and it is sent exactly once.
        assertEquals(path, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        // One play, and at that moment the file existed.
        assertEquals("[true]", playedWithFile.toString());
        // A fresh map read from storage shows that the entry was written to the cache file, not
        // only held in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE, new CancelFlag());
        assertTrue(saved.isCached(song));
        assertEquals(path, saved.getPath(song));

        // Asked again, the file is found in the cache; nothing is fetched and no download stays counted.
        send(cache, downloadIntent(song));
        // A single looper pass is enough, because a cached file is answered without starting
        // another service.
        ShadowLooper.idleMainLooper();
        assertEquals(song, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        // No service was started, so nothing was fetched.
        assertNull(shadowOf(app).getNextStartedService());
        // With no download in flight, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndItsEntry() throws Exception {
        String song = url("/song.mp3");
        // fetched leaves a downloaded file in place to delete.
        AudioCacheService cache = fetched(song);
        String path = cache.getPath(song);
        assertTrue(new File(path).exists());

        // DELETE names the entry by its source URI, and the reply carries the removed file's path.
        send(cache, new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", song));
        runUntil(() -> received("AudioCache.broadcast.DELETED").size() > 0);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
        assertEquals(path, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() throws Exception {
        String song = url("/song.mp3");
        // A ServiceController is kept so that this first instance can be destroyed the way the
        // system would destroy it.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), first.get());
        send(first.get(), downloadIntent(song));
        runUntil(() -> received("AudioCache.broadcast.DOWNLOADED").size() > 0);
        String path = first.get().getPath(song);
        // This intent names no component because it is handed straight to onStartCommand; FILENAME
        // chooses the file to save into.
        send(first.get(), new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", CACHE));
        runUntil(() -> received("AudioCache.broadcast.SAVED").size() > 0);
        // Destroying the instance, forgetting it and clearing the static registry leave only the
        // saved file, as after a process restart.
        first.destroy();
        running.clear();
        AudioCacheService.registerCache(CACHE, null);

        AudioCacheService second = start();
        // A new instance starts empty; only the load fills it.
        assertFalse(second.isCached(song));
        send(second, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", CACHE));
        runUntil(() -> received("AudioCacheLoader.broadcast.LOADED").size() > 0);
        // After switching to the loaded file, the entry is found with the same path as before.
        second.switchCache(CACHE, false);
        assertTrue(second.isCached(song));
        assertEquals(path, second.getPath(song));

        // That load is over, so the file can be loaded again.
        send(second, new Intent(P + "AudioCache.action.LOAD_CACHE"));
        // A second LOAD_CACHE, even without a filename, starts the loader again.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlReplyOrHttpFailureGivesAnErrorWithItsMessage() throws Exception {
        AudioCacheService cache = start();
        // Each case pairs a path with text the error message must contain: the content type for
        // the HTML reply, and the status code for the 404.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        for (String[] c : cases) {
            // Clearing the list keeps the second case from seeing the first case's ERROR.
            broadcasts.clear();
            String uri = url(c[0]);
            send(cache, downloadIntent(uri));
            runUntil(() -> received("AudioCache.broadcast.ERROR").size() > 0);
            Intent error = received("AudioCache.broadcast.ERROR").get(0);
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            // A failed download leaves its entry in ERROR and no file at its path.
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getPath(uri)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = start();
        String uri = url("/slow.mp3");
        send(cache, downloadIntent(uri));
        // Waits until bytes are flowing, so the cancel reaches a running download.
        runUntil(() -> cache.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        // The cancel is started for the downloader class, so runUntil delivers it to the
        // downloader instance already kept in running.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", ""));
        runUntil(() -> cache.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);

        String path = cache.getPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAClosedCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService cache = start();
        String song = url("/song.mp3");
        // old.dat is the open cache file when the download is asked for.
        cache.switchCache("old.dat", false);
        send(cache, downloadIntent(song));
        // The player moves to another file before the download is handed on.
        cache.closeCache("old.dat");
        cache.switchCache(CACHE, false);
        runUntil(() -> received("AudioCache.broadcast.DOWNLOADED").size() > 0);

        // The now-open cache does not track the song; the entry went into old.dat, which is read
        // back here from storage.
        assertFalse(cache.isTracked(song));
        AudioCacheMap old = new AudioCacheMap();
        old.load(app, "old.dat", new CancelFlag());
        assertTrue(old.isCached(song));
        assertTrue(new File(old.getPath(song)).exists());
        // Moving between files does not repeat the DOWNLOADED broadcast.
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void updaterCancelledWhileTheFileIsReadOrWrittenReportsCancelledAndKeepsTheFile() throws Exception {
        // Prepares closed.dat with one entry, so the updater has a file to read and rewrite.
        AudioCacheMap kept = new AudioCacheMap();
        kept.setPath("http://example.invalid/a.mp3", "/a.mp3");
        kept.save(app, "closed.dat", new CancelFlag());
        List<String> heard = new ArrayList<>();
        // Hears only the updater's SAVED and CANCELLED broadcasts, recorded as the text after the
        // last dot.
        IntentFilter filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The first pass cancels while the file is being read, the second while it is being
        // written.
        for (boolean duringSave : new boolean[]{false, true}) {
            CancelledUpdater updater = Robolectric.buildService(CancelledUpdater.class).create().get();
            updater.duringSave = duringSave;
            // Calling onHandleIntent directly runs the update on the test thread, so the
            // overridden file hooks fire in the middle of it.
            updater.onHandleIntent(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "closed.dat")
                    .putExtra(P + "extra.KEY", "http://example.invalid/b.mp3")
                    .putExtra(P + "extra.PATH", "/b.mp3"));
            ShadowLooper.idleMainLooper();
        }
        // Both passes end in CANCELLED, and neither reports SAVED.
        assertEquals("[CANCELLED, CANCELLED]", heard.toString());
        AudioCacheMap file = new AudioCacheMap();
        file.load(app, "closed.dat", new CancelFlag());
        // b.mp3 was never written into closed.dat, so the file keeps its earlier content.
        assertFalse(file.isTracked("http://example.invalid/b.mp3"));
    }

    /**
     * An updater that, while it reads or writes the cache file, gets a CANCEL and is then destroyed,
     * as its main thread does with a CANCEL and the stop that follows.
     */
    public static class CancelledUpdater extends AudioCacheUpdater {
        /**
         * false cancels when the cache file is opened for reading, true when it is opened for
         * writing.
         */
        boolean duringSave;

        private void cancelAndDestroy() {
            // Delivers CANCEL through onStartCommand and then destroys the service, all from
            // inside the file call the update is making.
            onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 1);
            onDestroy();
        }

        @Override
        public java.io.FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
            if (!duringSave) {
                cancelAndDestroy();
            }
            // The file still opens afterwards, so the update itself has to notice the cancel.
            return super.openFileInput(name);
        }

        @Override
        public java.io.FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
            if (duringSave) {
                cancelAndDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void legacyCacheFileIsMergedIntoTheOpenOneAndDeleted() throws Exception {
        // A cache file under this name is written first, then loaded with MERGE_AND_DELETE into
        // the open audio_cache.dat.
        String legacy = "Audioplayer_1601478879_a3388383f4_cache.dat";
        AudioCacheMap old = new AudioCacheMap();
        old.setPath("http://example.invalid/a.mp3", "/nowhere/a.mp3");
        old.save(app, legacy, new CancelFlag());
        AudioCacheService cache = start();
        cache.switchCache(CACHE, false);

        // Started from the service's context; runUntil builds the loader and delivers this intent
        // to it.
        cache.startService(new Intent(cache, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", legacy)
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // Waits for both the LOADED broadcast and the removal of the old file.
        runUntil(() -> received("AudioCache.broadcast.LOADED").size() > 0 && !app.getFileStreamPath(legacy).exists());

        assertTrue(cache.isTracked("http://example.invalid/a.mp3"));
        // After the merge, the service's preferences hold notfound_ plus the old file name as
        // true.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + legacy, false));
    }

    @Test
    public void mapOverCapacityDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        File file = new File(app.getFilesDir(), "first.mp3");
        assertTrue(file.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Capacity 1 means a second key evicts the first; the listener gets the key, the path and
        // whether the delete worked.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.setPath("first", file.getPath());
        map.setPresent("first", true);
        // Any tracked entry counts here: giving second a QUEUED status is enough to push first
        // out.
        map.setStatus("second", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.isTracked("first"));
        assertFalse(file.exists());
        // One eviction was heard, for first, and its file was deleted.
        assertEquals("[first " + file.getPath() + " true]", deleted.toString());
    }
}
