/*
 * Drives every gallery screen from the home screen and checks what a user reaches there:
 * thumbnails and toolbar, a tap that opens the viewer, and the long-press menu's share and
 * wallpaper entries with their storage-permission flow. Each test loops over all galleries and
 * opens a new screen per gallery with open. It then acts through row, choose and chosen, which
 * press cells, pick a context-menu entry by its title and unwrap the chooser intent the screen
 * started. Asset paths and resource names are built from the screen's simple class name, so the
 * expected bytes come from the same asset the screen uses. The wallpaper tests install
 * WallpaperHost and a MediaRows cursor to see what the screen writes.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 13 gallery index screens, each opened from the home screen as a user opens it; home entry
 * n is the gallery whose assets are in gallery_n.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoIndexTest {

    /**
     * Home entries 0 to 12; entry 13 is the audio player.
     */
    private static final int GALLERIES = 13;
    /** Gallery af545c456c switches its wallpaper entry off. */
    private static final int NO_WALLPAPER = 5;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachScreenShowsItsThumbnailsAndTitleAndGoesUpHome() throws Exception {
        for (int gallery = 0; gallery < GALLERIES; gallery++) {
            AppCompatActivity screen = open(gallery);
            // The thumbnails load off the main thread.
            for (long end = System.currentTimeMillis() + 10000; !thumbnailsShown(screen, gallery)
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                // Idling delivers the loads finished off the main thread. The loop gives up after
                // 10 s, and the assertion below names the screen that failed.
                ShadowLooper.idleMainLooper();
            }
            assertTrue(screen.getClass().getSimpleName(), thumbnailsShown(screen, gallery));

            ActionBar toolbar = screen.getSupportActionBar();
            // The expected title is the string resource named after the screen class plus
            // "_activity_title".
            assertEquals(screen.getString(screen.getResources().getIdentifier(
                    screen.getClass().getSimpleName() + "_activity_title", "string", screen.getPackageName())),
                    toolbar.getTitle());
            assertTrue((toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Up is checked through the activity it starts, so it must start HomeActivity.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tappingAThumbnailOpensThePhotoViewerAtThatPhoto() throws Exception {
        for (int gallery = 0; gallery < GALLERIES; gallery++) {
            Activity screen = open(gallery);
            // Taps the second photo, so the viewer should open at position 1.
            row(screen, 1).performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            // The screen finds its viewer by name; galleries fe4b4d5aad and 29346763d4 have none.
            String viewer = screen.getClass().getName() + "_Content";
            if (gallery != 10 && gallery != 12) {
                assertEquals(viewer, started.getComponent().getClassName());
                // A missing extra reads as -1, so a screen that leaves it out fails here.
                assertEquals(1, started.getIntExtra("index_position", -1));
            } else {
                // These two screens start nothing, so the queue is empty; the viewer name only
                // labels the failure.
                assertNull(viewer, started);
            }
        }
    }

    @Test
    public void shareSendsTheFullPhotoThroughTheAssetProvider() throws Exception {
        for (int gallery = 0; gallery < GALLERIES; gallery++) {
            Activity screen = open(gallery);
            assertTrue(choose(screen, 1, R.string.photo_context_menu_share));
            Intent send = chosen(screen);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream URI is the provider's authority followed by the full-size asset path, for
            // example <SimpleName>/gallery_0/ plus the second entry of the screen's _photo_files
            // array.
            assertEquals("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/"
                    + asset(screen, gallery, 1), photo.toString());
            // Reading through the content resolver shows the provider serves exactly the asset's
            // bytes.
            assertArrayEquals(read(app.getAssets().open(asset(screen, gallery, 1))),
                    read(app.getContentResolver().openInputStream(photo)));
        }
    }

    @Test
    @Config(shadows = WallpaperHost.class)
    public void setAsWallpaperSavesThePhotoAndOffersSetAsElseSetsItDirectly() throws Exception {
        // Access is granted up front so the save goes straight through; the permission flow is
        // covered by the tests below.
        shadowOf(app).grantPermissions(STORAGE);
        // The media store as the app's target SDK knows it, which takes rows by file path; the
        // host's own one refuses them.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        MediaRows lookups = new MediaRows();
        // Every query of the external images table gets MediaRows, which has no rows, so each save
        // counts as new and is inserted.
        media.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lookups);
        for (int gallery = 0; gallery < GALLERIES; gallery++) {
            Activity screen = open(gallery);
            // Gallery NO_WALLPAPER has no wallpaper entry, so choose returns false, and that
            // gallery is skipped after the cursor check.
            assertEquals(gallery != NO_WALLPAPER, choose(screen, 1, R.string.photo_context_menu_wallpaper));
            // The counts add up over all galleries; equal totals mean every lookup cursor so far
            // was closed.
            assertEquals(lookups.queried, lookups.closed);
            if (gallery == NO_WALLPAPER) {
                continue;
            }
            Intent setAs = chosen(screen);
            assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
            List<ShadowContentResolver.InsertStatement> rows = media.getInsertStatements();
            // The insert list keeps every earlier gallery's rows, so the last row is this save's.
            ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
            File copy = new File(row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Kamen R Wallpaper Series"), copy.getParentFile());
            assertArrayEquals(read(app.getAssets().open(asset(screen, gallery, 1))), read(new FileInputStream(copy)));
            // The row's URI ends with the running insert count: gallery 0's insert is the first
            // and ends in /1, and gallery 6's is the sixth, because gallery 5 inserts nothing.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + rows.size(), setAs.getDataString());
            assertEquals("image/*", setAs.getType());

            // A change this screen did not make shows nothing.
            ShadowToast.reset();
            app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            ShadowLooper.idleMainLooper();
            assertNull(ShadowToast.getTextOfLatestToast());

            // Where no chooser can start, the photo becomes the wallpaper straight from the asset.
            WallpaperHost.wallpaper = null;
            // With activity checks on, starting the chooser fails because nothing resolves it,
            // which sends the screen down its direct path. The checks are turned off again so the
            // next gallery's chooser is recorded.
            shadowOf(app).checkActivities(true);
            assertTrue(choose(screen, 2, R.string.photo_context_menu_wallpaper));
            shadowOf(app).checkActivities(false);
            assertArrayEquals(read(app.getAssets().open(asset(screen, gallery, 2))), WallpaperHost.wallpaper);
            app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            ShadowLooper.idleMainLooper();
            // Having set the wallpaper itself, the screen now answers the change broadcast with
            // the success toast.
            assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutStorageAccessItIsAskedForAndTheGrantSetsThePhotoChosen() throws Exception {
        // No permission is granted in this test, so each wallpaper choice first asks for storage
        // access with request code 2.
        ShadowContentResolver.registerProviderInternal("media", null);
        for (int gallery = 0; gallery < GALLERIES; gallery++) {
            if (gallery == NO_WALLPAPER) {
                continue;
            }
            Activity screen = open(gallery);
            assertTrue(choose(screen, 2, R.string.photo_context_menu_wallpaper));
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            shadowOf(screen).clearNextStartedActivities(); // the system's permission prompt

            // A denial must start nothing.
            screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(shadowOf(screen).getNextStartedActivity());
            shadowOf(app).grantPermissions(STORAGE);
            // The grant alone carries on with the photo chosen before the request, row 2, with no
            // second menu pick.
            screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(Intent.ACTION_ATTACH_DATA, chosen(screen).getAction());
            List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
            File copy = new File(rows.get(rows.size() - 1).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
            assertArrayEquals(read(app.getAssets().open(asset(screen, gallery, 2))), read(new FileInputStream(copy)));
            // Access is withdrawn so the next gallery is asked again.
            shadowOf(app).denyPermissions(STORAGE);
        }
    }

    @Test
    public void aRationaleIsShownFirstWhenDueAndOnlyOkAsksForAccess() throws Exception {
        // With a rationale due, each wallpaper choice shows the explanation dialog before any
        // request is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (int gallery = 0; gallery < GALLERIES; gallery++) {
            if (gallery == NO_WALLPAPER) {
                continue;
            }
            Activity screen = open(gallery);
            // Cancel first, then OK. The assertNull on the second pass shows that Cancel requested
            // nothing, so the request checked after the loop comes from OK.
            for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                assertTrue(choose(screen, 1, R.string.photo_context_menu_wallpaper));
                android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(screen.getString(R.string.file_save_permission_request),
                        ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
                assertNull(shadowOf(screen).getLastRequestedPermission());
                rationale.getButton(button).performClick();
                ShadowLooper.idleMainLooper();
            }
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        }
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void theAssetProviderRefusesAMissingAsset() throws Exception {
        app.getContentResolver().openInputStream(Uri.parse(
                "content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/none.jpg"));
    }

    /** The media store's answer to a lookup of a new copy: no row; it counts lookups and closes. */
    private static class MediaRows extends BaseCursor {
        int queried;
        int closed;

        @Override
        public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The shadow resolver hands each query to this cursor through setQuery, so this counts
            // the lookups.
            queried++;
        }

        @Override
        public boolean moveToFirst() {
            // Reporting no first row tells the screen that no matching image exists yet.
            return false;
        }

        @Override
        public void close() {
            closed++;
        }
    }

    /**
     * The device's wallpaper service. Robolectric's own stand-in for it cannot load on SDK 35 (it
     * names a class of a later SDK).
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperHost {
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws Exception {
            // Keeps the whole stream so the test can compare it with the asset; 1 is returned as
            // the id of the set wallpaper.
            wallpaper = read(data);
            return 1;
        }
    }

    /** Opens gallery_n from the home screen. */
    private static AppCompatActivity open(int gallery) throws Exception {
        Activity home = AppStart.launch();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Position and id are both the gallery number. The screen is started through the home
        // screen, not built from a class this test names.
        list.performItemClick(null, gallery, gallery);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started intent is passed into a full setup (create through resume), so the screen
        // gets the same intent it would get in the app.
        AppCompatActivity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static android.view.View row(Activity screen, int position) {
        // The position must be laid out; for any other position findViewHolderForAdapterPosition
        // gives null and this throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a photo and picks the menu entry with that title; false if the menu has none. */
    private static boolean choose(Activity screen, int position, int title) {
        row(screen, position).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long press must show a list AlertDialog whose items are MenuItems; anything else
        // fails the casts.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        // Dismissed so a missing entry leaves no menu open for the next step.
        menu.dismiss();
        return false;
    }

    /** The intent the user is offered a chooser for. */
    private static Intent chosen(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Consumes the started activity, so each call checks the next chooser in the queue.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String[] files(Activity screen, String array) {
        // Reads the string array named after the screen class plus the suffix, for example
        // <SimpleName>_photo_files.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screen.getClass().getSimpleName() + array, "array", screen.getPackageName()));
    }

    /** The asset path of a full-size photo. */
    private static String asset(Activity screen, int gallery, int position) {
        // For example, gallery 3 and position 1 give <SimpleName>/gallery_3/ followed by the
        // second entry of the screen's _photo_files array.
        return screen.getClass().getSimpleName() + "/gallery_" + gallery
                + "/" + files(screen, "_photo_files")[position];
    }

    /** Whether each photo's cell shows the image decoded from its thumbnail asset. */
    private static boolean thumbnailsShown(Activity screen, int gallery) {
        String[] thumbnails = files(screen, "_photo_index_files");
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycler);
        // Until every cell is laid out the counts differ, so the caller's poll keeps waiting.
        if (grid.getChildCount() != thumbnails.length) {
            return false;
        }
        for (int i = 0; i < thumbnails.length; i++) {
            Object shown = ((ImageView) row(screen, i).findViewById(R.id.thumbnail)).getDrawable();
            String path = screen.getClass().getSimpleName() + "/gallery_" + gallery + "/" + thumbnails[i];
            // Compared by identity: the cell must hold the very drawable ImageCache has for that
            // path, so a placeholder or a separate decode fails.
            if (shown == null || shown != ImageCache.getInstance(screen).getDrawable(path, null)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream it is given, whether an asset, a provider or a file stream, once it is
        // drained.
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
