/*
 * Tests the audio player screen's long-press track menu under Robolectric, against the
 * AudioService that AudioTestSupport makes bindable. choose() long-presses a row and clicks an
 * entry by its title. After each step, AudioTestSupport.runStartedServices is called with the
 * service so that what the screen started is carried out. The track-info test serves a station
 * status page from a loopback HttpServer and also starts a second server with no contexts, so
 * every request to it gets a 404. The sound test puts MediaStoreFake in place of the media
 * provider to capture the rows the screen inserts.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set up once before each test and passed to runStartedServices whenever the screen has
     * started work.
     */
    private AudioService service;
    private HttpServer station;
    /**
     * Both servers are created only by the track-info test. tearDown checks only station, so the
     * two must always be created together.
     */
    private HttpServer deadStation;

    @Before
    public void setUp() throws Exception {
        AudioTestSupport.registerMedia();
        AudioTestSupport.bindableCacheService();
        service = AudioTestSupport.bindableAudioService();
        // External storage is mounted so that the sound test can copy into the public Ringtones
        // folder; its last step unmounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        AudioTestSupport.clearStatics();
        if (station != null) {
            station.stop(0);
            deadStation.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTagsOrStationStatusOrFails() throws Exception {
        // Tags that the shadow retriever returns for the data source "asset". The title, artist
        // and album shown for the first row come from these.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "A above middle C");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuning Forks");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Plain Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Port 0 lets the system choose a free port, and streamUrl reads the chosen port back.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/7.html", exchange -> {
            // Traced against the expected text below, the comma fields give 5 listeners, 9 at
            // most, room for 100, 4 unique, a bitrate of 128 and the song "Live Song". The field 1
            // appears in no expected text.
            byte[] page = "<html><body>5,1,9,100,4,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        station.start();
        deadStation = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        deadStation.start();
        // Three rows: an asset, a stream whose station answers, and a stream whose station returns
        // only 404s.
        AudioTestSupport.savePlaylist(
                new String[]{"Audioplayer_1601478879_a3388383f4/playlist_13/tone_1.wav", streamUrl(station), streamUrl(deadStation)},
                new String[]{"Tone A", "Radio", "Silent radio"}, new String[]{"ASSET", "STREAM", "STREAM"});
        ActivityController<Audioplayer_1601478879_a3388383f4> controller = AudioPlayerScreenTest.open();
        AudioTestSupport.runStartedServices(service);

        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        // The first dialog shown is the track menu. The second must be the progress dialog shown
        // while the info loads.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        View info = awaitInfoDialog();
        // The title combines the playlist title and the tagged title, with a blank line between
        // them.
        assertEquals("Tone A\n\nA above middle C", text(info, R.id.title_text));
        assertEquals("The Tuning Forks", text(info, R.id.artist_text));
        assertEquals("Plain Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("Tone A", text(info, R.id.description_text));
        // The station status field is hidden for an asset.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric keeps managed dialogs in its shadow: it neither restores them after a
        // rotation nor prepares one again when it is shown again. The test does both as the
        // framework would.
        controller.configurationChange(landscape());
        AudioTestSupport.runStartedServices(service);
        // Id 2 is the info dialog, the same id that closeInfo removes.
        controller.get().showDialog(2);
        assertEquals("The Tuning Forks", text(infoView(), R.id.artist_text));
        closeInfo(controller.get());

        choose(controller.get(), 1, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        // For a stream, the tagged title is replaced by the song that the status page reports. The
        // artist field is hidden.
        assertEquals("Radio\n\nLive Song", text(info, R.id.title_text));
        assertEquals("The station is on the air\nListeners: 5 (4 unique)\nMost listeners: 9\nRoom for: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        closeInfo(controller.get());

        choose(controller.get(), 2, R.string.audio_context_menu_track_info);
        // The lookup against the 404 station fails in the background, so the test waits for the
        // failure toast.
        AudioTestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A second request for that row shows the dialog after only a looper idle, and it holds
        // just the playlist title.
        choose(controller.get(), 2, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals("Silent radio", text(infoView(), R.id.title_text));
    }

    @Test
    public void soundIsSetAfterBothPermissionsOrRefused() throws Exception {
        // Registers the fake under the "media" authority so the screen's inserts reach it.
        MediaStoreFake mediaStore = Robolectric.setupContentProvider(MediaStoreFake.class, "media");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app-op is set to errored, so the first attempt has to send the user
        // to the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audioplayer_1601478879_a3388383f4 screen = AudioPlayerScreenTest.open().get();
        AudioTestSupport.runStartedServices(service);

        choose(screen, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Once the op is allowed and the result comes back, the screen asks for storage with
        // request code 1. The test then grants storage and delivers that grant itself.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AudioTestSupport.runStartedServices(service);
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_1.wav");
        assertEquals(8044, ringtone.length());
        // The inserted row must point at the copied file and mark it as a ringtone. The system
        // default ringtone must then be that row's URI.
        assertEquals(ringtone.getAbsolutePath(), mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The fake gives ringtone rows id 1 and alarm rows id 2, so the alarm check below cannot
        // pass on the URI left from this step.
        assertEquals(mediaStore.insertedUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        AudioTestSupport.runStartedServices(service);
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(mediaStore.insertedUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // With storage unmounted, the notification sound is refused with a toast that names the
        // kind of sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        Audioplayer_1601478879_a3388383f4 screen = AudioPlayerScreenTest.open().get();
        AudioTestSupport.runStartedServices(service);
        choose(screen, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the title of the chosen row.
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The device's media store, which the host lacks: keeps the last row inserted.
     */
    public static class MediaStoreFake extends ContentProvider {
        /**
         * The values of the last insert and the URI returned for it. Each insert replaces both.
         */
        ContentValues inserted;
        Uri insertedUri;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert here must carry IS_ALARM, since it is unboxed directly. True gives id 2
            // and false gives id 1, so the ringtone and alarm defaults point at different rows.
            insertedUri = ContentUris.withAppendedId(uri, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) ? 2 : 1);
            return insertedUri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only insert is used by these tests. Every other operation returns an empty or null
            // result.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Long-presses the row and picks the entry from its menu. */
    private static void choose(Audioplayer_1601478879_a3388383f4 screen, int position, int title) {
        // The row view comes from AudioPlayerScreenTest, and long-pressing it opens the track
        // menu.
        AudioPlayerScreenTest.row(screen, position).performLongClick();
        ShadowLooper.idleMainLooper();
        // The track menu is the framework's AlertDialog, not the support-library one that the info
        // dialog uses.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems, matched on their titles. Only the first match is
            // clicked, and the method returns right after clicking it.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached when no title matches, for example when an entry does not exist for that kind of
        // row.
        throw new AssertionError("No such entry in the track menu");
    }

    private static void closeInfo(Audioplayer_1601478879_a3388383f4 screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the info dialog closes, the screen's requested orientation must be unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        // Removing the managed dialog makes the next info request build a new dialog rather than
        // showing the old one again.
        screen.removeDialog(2);
    }

    private static Configuration landscape() {
        // A copy of the current configuration with only the orientation changed.
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return configuration;
    }

    private static View awaitInfoDialog() throws Exception {
        // Waits until the latest dialog is a showing support AlertDialog, which means the progress
        // dialog has been replaced by the info dialog.
        AudioTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return infoView();
    }

    private static View infoView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The info fields are looked up inside this scroll view.
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView textView = (TextView) view.findViewById(id);
        // A field that is hidden fails here, so each text check also proves the field is shown.
        assertEquals(View.VISIBLE, textView.getVisibility());
        return textView.getText().toString();
    }

    private static String streamUrl(HttpServer server) {
        // The playlist entry points at /stream on the server's bound loopback host and port.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/stream";
    }
}
