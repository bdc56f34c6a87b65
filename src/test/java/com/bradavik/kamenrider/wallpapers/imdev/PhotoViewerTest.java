/*
 * Drives every photo gallery under Robolectric through its real viewer screen. open() builds a
 * gallery's index activity, taps one row of its RecyclerView, and builds the viewer from the
 * intent that tap recorded. The helpers find the page on screen, gather the caption bars of pages
 * that still have views, click options-menu items, and pick entries from the photo's long-press
 * menu. Each helper idles the main looper after acting, so posted work has run before the test
 * asserts. Every test loops over GALLERIES and labels its failures with the gallery. The wallpaper
 * tests swap the MediaStore provider for Robolectric's recording resolver.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 11 photo viewers, each opened by a tap on a photo of its index screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Suffixes that are joined to "Photogallery_" to name both a gallery's index activity in this
     * package and the resource arrays that array() reads. Every test visits all eleven in this
     * order.
     */
    private static final String[] GALLERIES = {
            "1594899981_27fc1e70b5", "1594899981_52b875b635", "1594899982_4d57e6ad4d", "1594899982_7b4e35a8c8",
            "1594899982_af545c456c", "1594899982_f86b88875d", "1594899983_88ceb73c37", "1594899983_e3e0fa1293",
            "1594899984_181504f677", "1594899984_8cb7aeaee7", "1594899984_f05133c89a"};

    /**
     * The application whose resources, assets, content resolver, permissions and activity checks
     * the tests read or set.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the viewer's controller already set up. The index is an adapter position, so that
     * row must be bound after the first idle. Otherwise findViewHolderForAdapterPosition returns
     * null and the click throws.
     */
    private ActivityController<? extends FragmentActivity> open(String gallery, int index) throws Exception {
        // The viewer opens as its index screen opens it: by a tap on that photo.
        FragmentActivity indexScreen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName()
                + ".Photogallery_" + gallery).asSubclass(FragmentActivity.class)).setup().get();
        // Runs pending main-looper work so the list's rows exist before one is clicked.
        ShadowLooper.idleMainLooper();
        ((RecyclerView) indexScreen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView.performClick();
        // In Robolectric the tap only records the intent; nothing is launched. So the viewer class
        // is read from the intent's component and built by hand with that same intent, which keeps
        // every extra the index screen put on it.
        Intent intent = shadowOf(indexScreen).getNextStartedActivity();
        Class<? extends FragmentActivity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(FragmentActivity.class);
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Lets the pager create its page fragments before anything looks them up.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Reads the string array named Photogallery_<gallery>_photo_<name> through a runtime lookup;
     * for example, "titles" gives the titles in photo order. An unknown name makes getIdentifier
     * return 0, and getStringArray then throws.
     */
    private String[] array(String gallery, String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                "Photogallery_" + gallery + "_photo_" + name, "array", app.getPackageName()));
    }

    /** The page on screen. */
    private static View currentPage(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Relies on the pager marking only the shown page's fragment as visible. Neighbouring
            // fragments kept alive off screen have a false hint and are passed over.
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        // Reached when no fragment is marked visible, for example before the pager has set its
        // first page.
        throw new AssertionError("no page on screen");
    }

    /** The caption bars of all pages that have a view. */
    private static List<View> liveCaptions(FragmentActivity activity) {
        List<View> captions = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments whose views have been destroyed return null and are skipped, so the list
            // holds only the pages currently built.
            if (fragment.getView() != null) {
                captions.add(fragment.getView().findViewById(R.id.photo_captions));
            }
        }
        return captions;
    }

    /**
     * The shadow passes the item to the activity's options-item handler. The idle then lets any
     * dialog, intent or file work that the handler posted finish.
     */
    private static void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the photo on screen and picks an entry of its context menu. */
    private static void longPress(FragmentActivity activity, int entry) {
        // performLongClick returns true only if a listener handled the press, so a photo without a
        // long-press menu fails here.
        assertTrue(currentPage(activity).findViewById(R.id.photo).performLongClick());
        ShadowLooper.idleMainLooper();
        // The context menu is the latest AlertDialog's list. Entries are matched by their label
        // text against the string resource. Every match is clicked, and if nothing matches,
        // nothing is clicked.
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (activity.getString(entry).equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensAtTheTappedPhotoAndSwipesThroughTheGallery() throws Exception {
        for (String gallery : GALLERIES) {
            // Opening at position 1 rather than 0 shows that the viewer starts at the tapped photo
            // and not at its default first page.
            FragmentActivity activity = open(gallery, 1).get();
            PhotoViewPager pager = (PhotoViewPager) activity.findViewById(R.id.pager);
            assertEquals(gallery, 1, pager.getCurrentItem());
            View page = currentPage(activity);
            // The title and caption shown must be entry 1 of the gallery's arrays, the same index
            // that was tapped.
            assertEquals(array(gallery, "titles")[1], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
            assertEquals(array(gallery, "captions")[1], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
            ImageView photo = (ImageView) page.findViewById(R.id.photo);
            // The drawable arrives after the page is shown. The test polls up to 200 times at 10
            // ms each, about two seconds, and idles the looper each round before it checks that a
            // drawable exists.
            for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(gallery, photo.getDrawable());

            // Plants the shown photo in the pager's currentPhotoView field. Changing to page 2
            // must clear it to null, so a stale photo view is not kept across pages.
            pager.currentPhotoView = photo;
            pager.setCurrentItem(2);
            ShadowLooper.idleMainLooper();
            assertNull(gallery, pager.currentPhotoView);
            assertEquals(array(gallery, "titles")[2],
                    ((TextView) currentPage(activity).findViewById(R.id.photo_title)).getText().toString());

            // The home (up) button must finish the viewer.
            clickMenu(activity, android.R.id.home);
            assertTrue(gallery, activity.isFinishing());
        }
    }

    @Test
    public void captionsMenuHidesAndShowsCaptionsOnEveryPageAcrossARecreate() throws Exception {
        for (String gallery : GALLERIES) {
            ActivityController<? extends FragmentActivity> controller = open(gallery, 0);
            // The captions entry must be in the options menu, or the click below would test
            // nothing.
            assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.captions));
            clickMenu(controller.get(), R.id.captions);
            // Opened at position 0, the pager has built pages 0 and 1. Both must be hidden, not
            // only the one on screen.
            assertEquals(2, liveCaptions(controller.get()).size());
            for (View captions : liveCaptions(controller.get())) {
                assertEquals(gallery, View.INVISIBLE, captions.getVisibility());
            }

            // Recreating destroys and rebuilds the activity, so the hidden state must survive the
            // rebuild. Paging to 2 afterwards makes the pager build fresh pages, which must also
            // come up hidden.
            controller.recreate();
            ShadowLooper.idleMainLooper();
            ((PhotoViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2, false);
            ShadowLooper.idleMainLooper();
            assertEquals(2, liveCaptions(controller.get()).size());
            for (View captions : liveCaptions(controller.get())) {
                assertEquals(gallery, View.INVISIBLE, captions.getVisibility());
            }

            // A second click shows the captions again on every page that is built.
            clickMenu(controller.get(), R.id.captions);
            for (View captions : liveCaptions(controller.get())) {
                assertEquals(gallery, View.VISIBLE, captions.getVisibility());
            }
        }
    }

    @Test
    public void shareSendsThePhotoThroughTheFileProvider() throws Exception {
        for (String gallery : GALLERIES) {
            // Opens at position 2 so that a photo other than the first is shared.
            FragmentActivity activity = open(gallery, 2).get();
            // The photo view's tag holds the asset path of the picture it shows. The copy served
            // below is compared against that asset.
            String photo = (String) currentPage(activity).findViewById(R.id.photo).getTag();
            // Share can be reached in two ways, the options menu and the long-press menu. Each way
            // starts one chooser, so two intents are queued, and the loop takes them in order.
            clickMenu(activity, R.id.share);
            longPress(activity, R.string.photo_context_menu_share);
            for (int i = 0; i < 2; i++) {
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                assertEquals(gallery, Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
                assertEquals("content", uri.getScheme());
                // The stream must be a content URI under the app's own provider authority, the
                // package name plus ".provider", not a file path.
                assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
                try (InputStream in = app.getContentResolver().openInputStream(uri);
                     InputStream asset = app.getAssets().open(photo)) {
                    // The byte count each stream reports as available must match, which shows that
                    // the shared copy holds the whole asset.
                    assertEquals(asset.available(), in.available());
                }
            }
        }
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersItOrSetsItDirectly() throws Exception {
        // With the storage permission granted up front, the menu copies at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device's MediaStore takes the DATA rows of this target-28 app; Robolectric's fake
        // one refuses them, so its recording resolver stands in.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // The public Pictures subfolder where the viewer writes its wallpaper copies.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Kamen R Wallpaper Series");
        for (String gallery : GALLERIES) {
            if (gallery.endsWith("af545c456c")) {
                continue; // this screen offers no wallpaper
            }
            // The folder is emptied before each gallery so that the first copy is named
            // wallpaper.jpg. The second save in the same round must then become wallpaper1.jpg.
            for (File old : folder.exists() ? folder.listFiles() : new File[0]) {
                old.delete();
            }
            FragmentActivity activity = open(gallery, 1).get();
            String photo = (String) currentPage(activity).findViewById(R.id.photo).getTag();
            // The copy is checked right after the click, so it must be finished within the click
            // and the idle that follows.
            clickMenu(activity, R.id.set_as_wallpaper);
            File copy = new File(folder, "wallpaper.jpg");
            try (InputStream asset = app.getAssets().open(photo)) {
                assertEquals(gallery, asset.available(), copy.length());
            }
            // The last insert recorded by the resolver is the media row for the copy, and its DATA
            // column must hold the copy's absolute path.
            List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
            ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
            assertEquals(copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
            // The chooser wraps an ATTACH_DATA intent. Removing the last path segment of its data
            // must leave the external images URI, so the data is that URI followed by one row id.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
                    attach.getData().toString().substring(0, attach.getData().toString().lastIndexOf('/')));

            // No app takes the chooser: the photo is set straight from the asset.
            Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            // Turning on activity checks makes startActivity throw when no activity resolves the
            // chooser. Turning them off again right after lets the next gallery's chooser be
            // recorded as usual.
            shadowOf(app).checkActivities(true);
            longPress(activity, R.string.photo_context_menu_wallpaper);
            shadowOf(app).checkActivities(false);
            // The fallback still saves a copy. wallpaper.jpg already exists, so the new one takes
            // the next free name.
            assertTrue(gallery, new File(folder, "wallpaper1.jpg").exists());
            assertNull(gallery, shadowOf(activity).getNextStartedActivity());
            assertNotSame(gallery, wallpaper, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
            // Toasts are cleared before the WALLPAPER_CHANGED broadcast, so the success toast
            // checked next can only come from the viewer reacting to that broadcast.
            ShadowToast.reset();
            app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            ShadowLooper.idleMainLooper();
            assertEquals(gallery, app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void wallpaperWaitsForTheStoragePermissionAndToastsOnlyItsOwnChange() throws Exception {
        // Only the MediaStore swap is needed here. The storage permission is deliberately not
        // granted, so the viewer has to ask for it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String gallery : GALLERIES) {
            if (gallery.endsWith("af545c456c")) {
                continue;
            }
            FragmentActivity activity = open(gallery, 0).get();
            // A wallpaper change that the viewer did not start must raise no toast.
            app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            ShadowLooper.idleMainLooper();
            assertNull(gallery, ShadowToast.getLatestToast());

            // Asked once before, the user first sees why; OK asks again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
            // With the rationale flag set, the menu click shows an explanation dialog. Its OK
            // button then requests the storage permission with request code 2.
            clickMenu(activity, R.id.set_as_wallpaper);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(gallery, 2, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // Drops every intent started so far, so only what the permission results start is
            // seen.
            shadowOf(activity).clearNextStartedActivities();

            // Results are delivered by calling the callback directly. A denial must start nothing,
            // and a grant must go on to the ATTACH_DATA chooser.
            activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
            assertNull(gallery, shadowOf(activity).getNextStartedActivity());
            activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(gallery, Intent.ACTION_ATTACH_DATA, shadowOf(activity).getNextStartedActivity()
                    .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        }
    }

    @Test
    public void shareWhoseCopyFailsStartsNothing() throws Exception {
        File files = app.getFilesDir();
        // The directory is emptied first because delete() cannot remove a directory that still has
        // entries.
        for (File old : files.listFiles()) {
            old.delete();
        }
        assertTrue(files.delete() && files.createNewFile()); // no folder to copy into
        for (String gallery : GALLERIES) {
            FragmentActivity activity = open(gallery, 0).get();
            clickMenu(activity, R.id.share);
            longPress(activity, R.string.photo_context_menu_share);
            // Neither the options menu nor the long-press menu may start a chooser when the copy
            // cannot be written.
            assertNull(gallery, shadowOf(activity).getNextStartedActivity());
        }
    }
}
