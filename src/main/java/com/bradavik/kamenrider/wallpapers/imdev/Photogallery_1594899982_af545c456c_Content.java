/*
 * Shows a swipeable gallery of photos bundled as app assets, with one viewer fragment per entry of
 * a string-array resource, and lets the user toggle captions, share the current photo or use it as
 * wallpaper. The pager adapter builds each fragment from the file, title and caption arrays at the
 * same index, and the activity pushes its caption flag to live fragments when it is toggled and
 * while pages scroll. Sharing copies the asset into private storage and sends it through a
 * FileProvider URI in a chooser. Setting a wallpaper first asks for storage permission, then
 * either exports the image to the public Pictures folder and offers its MediaStore URI to other
 * apps, or streams the asset straight into WallpaperManager. A WALLPAPER_CHANGED receiver,
 * registered in onCreate and unregistered in onDestroy, shows a success toast only while
 * wallpaperPending is set.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1594899982_af545c456c_Content extends AndromoActivity
        implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate; the menu, page and caption handlers all dereference it, so none of them
     * may run before onCreate.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager viewPager;
    int pendingIndex = -1;
    /**
     * Set to 2 in ensureStoragePermission and passed to the request made from the rationale
     * dialog; onRequestPermissionsResult only handles code 2, so the two must stay equal.
     */
    private int permissionRequestCode;
    private boolean restorePositionEnabled = true;
    /**
     * Gates both wallpaper menu entries and is checked again inside setAsWallpaper and
     * attachAsWallpaper.
     */
    private boolean wallpaperAllowed = false;
    /**
     * Gates the share toolbar item, the share context entry and the intent builders, which return
     * null when it is false.
     */
    private boolean shareAllowed = true;
    private boolean captionsAllowed = true;
    /**
     * Inner receiver, so it reads and clears this activity's wallpaperPending directly.
     */
    private final BroadcastReceiver wallpaperReceiver = new
            WallpaperChangedReceiver();
    /**
     * Set just before a wallpaper stream is written and cleared on IOException or after the
     * success toast, so wallpaper changes made elsewhere show no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Initialized from captionsAllowed, which is declared above it and so already holds true here;
     * every fragment created in getItem starts with this value.
     */
    private boolean captionsVisible = captionsAllowed;
    /**
     * One cache instance is handed to every PhotoViewerFragment the adapter creates.
     */
    private ImageCache imageCache = null;
    private static AndromoActivity.ParentActivityResolver reachabilityHelper = new AndromoActivity.ParentActivityResolver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Photogallery_1594899982_af545c456c_activity_title);

        {
            // Saved state wins; if the "CaptionState" key is missing the default is true, and a
            // fresh launch falls back to captionsAllowed.
            captionsVisible =
                    (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed
                    );
        }

        // Fetched before setAdapter below, because the adapter passes imageCache to each fragment
        // as soon as the pager asks for pages.
        imageCache = ImageCache.getInstance(this);

        // Listen for wallpaper changes to confirm that setting the wallpaper succeeded.
        {
            IntentFilter intentFilter = new
                    IntentFilter("android.intent.action.WALLPAPER_CHANGED");
            registerReceiver(wallpaperReceiver, intentFilter);
        }

        pagerAdapter = new
                PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages, e.g. at density 2.0 the margin is 32
        // px.
        int pageMarginPx = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMarginPx);
        viewPager.setAdapter(pagerAdapter);
        // Makes this activity receive onPageScrolled and onPageSelected, which keep captions in
        // step as pages change.
        viewPager.setOnPageChangeListener(this);

        if (restorePositionEnabled) {
            {
                Bundle extras = getIntent().getExtras();
                // The "index_position" extra picks the starting page; a missing extra or -1 leaves
                // the pager on page 0, and the jump has no animation.
                int setToItem = extras != null ? extras.getInt("index_position", -1) : -1;
                if (setToItem != -1) {
                    viewPager.setCurrentItem(setToItem, false);
                }
            }
        }

        // The same ad placement is loaded again from onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The "CaptionState" key is read back in both onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before super.onRestoreInstanceState, with true as the default when the key is
            // absent.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899982_af545c456c_activity_title);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Replace the unpinned detail styles with their pinned variants.
        int id = super.getDetailOverridesResId();
        // Only the two unpinned detail styles are swapped for pinned ones; any other style id
        // passes through unchanged.
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }
        return id;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        int menuId = R.menu.photo_viewer_options_menu;
        if (menuId != 0) {
            getMenuInflater().inflate(menuId, optionsMenu);

            // Remove any items that are not needed for this instance.
            if (optionsMenu != null) {
                // Items are removed after inflation, so the menu resource must declare both ids
                // for the toggles to work.
                if (!captionsAllowed) {
                    optionsMenu.removeItem(R.id.captions);
                }
                if (!wallpaperAllowed) {
                    optionsMenu.removeItem(R.id.set_as_wallpaper);
                }
            }
        }

        if (shareAllowed) {
            // The share item is added in code rather than inflated, and is always shown as a
            // toolbar action.
            MenuItem item = optionsMenu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                int id = R.drawable.ic_share_black_24dp;
                if (id != 0) {
                    item.setIcon(id);
                }
            }
        }

        return super.onCreateOptionsMenu(optionsMenu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Both entries use item id 0, so they are told apart only by group id: 1 for wallpaper and
        // 3 for share, as matched in onContextItemSelected.
        if (wallpaperAllowed) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context actions act on the page currently shown, not on a page chosen when the menu
        // opened.
        int currentIndex = viewPager.getCurrentItem();
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (wallpaperAllowed) {
                    // The wallpaper path always goes through the permission check, which sets the
                    // wallpaper at once if storage permission is already granted.
                    ensureStoragePermission();
                }

                return true;
            case 2:

                return true;
            case 3:
                if (!shareAllowed) {
                    // Do nothing
                } else {
                    // A null chooser means sharing is disabled or the asset copy failed, so
                    // nothing is started.
                    Intent shareIntent =
                            createShareChooser(currentIndex);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;

            case R.id.captions:

                // The current page hides or shows its caption with animation, and the loop updates
                // the other pages without animation.
                captionsVisible = !captionsVisible;
                int selectedPage = viewPager.getCurrentItem();

                setFragmentCaptions(selectedPage, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Only fragments still reachable through their weak references are updated;
                    // pages created later take the new flag from getItem.
                    Fragment f = pagerAdapter.fragmentRefs.get(i) != null ? pagerAdapter.fragmentRefs.get(i).get() : null;
                    PhotoViewerFragment pvf = (PhotoViewerFragment) f;
                    if (i != selectedPage && pvf != null) {
                        pvf.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;

            case R.id.set_as_wallpaper:
                this.ensureStoragePermission();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager is changing pages, so update the captions if needed.
        setFragmentCaptions(position, captionsVisible, false);
        // During a swipe, pages position and position + 1 are both on screen; on the last page
        // position + 1 equals getCount and setFragmentCaptions ignores it.
        setFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's currentPhotoView on each page change before the new page's captions
        // are set.
        viewPager.currentPhotoView = null;
        setFragmentCaptions(position, captionsVisible, false);
    }

    private void ensureStoragePermission() {
        /*
         * Saving the image needs WRITE_EXTERNAL_STORAGE. If it has not been
         * granted, show a rationale when needed and ask for it; the result
         * arrives in onRequestPermissionsResult().
         */
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // This returns true after the user has denied the permission once, so an OK/Cancel
            // dialog explains the request first; only OK actually requests it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {


                String permRationale = this.getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        {
                                            ActivityCompat.requestPermissions(Photogallery_1594899982_af545c456c_Content.this,
                                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        }

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Do nothing
                                        break;
                                }
                            }
                        };

                showPermissionRationale(permRationale, dialogClickListener);

            } else { // permission has not been requested yet

                // The literal 2 matches permissionRequestCode and the case handled in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        2);
            }
        } else {
            // we already have permission so call:
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page current when the result arrives, which may differ from the
                    // page shown when the request began.
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private String getPhotoPath(int index) {
        String path = "";

        {
            String[] fields = getResources().getStringArray(R.array.Photogallery_1594899982_af545c456c_photo_files);

            if (index >= 0 && index < fields.length && !"".equals(fields[index])) {
                int imageType = 5;

                path = "Photogallery_1594899982_af545c456c" + "/" + "gallery_" + imageType + "/" + fields[index];
            }
        }

        return path;
    }

    private void setAsWallpaper(int index) {
        if (!wallpaperAllowed) {
            return;
        }
        // On Gingerbread and later, or when WallpaperHelper asks for it, the image is offered
        // through a chooser; otherwise the asset is streamed straight into WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
            attachAsWallpaper(index);
        } else {
            String path = getPhotoPath(index);
            if (path == "") {
                return;
            }
            try {
                // Set before setStream so the WALLPAPER_CHANGED broadcast it triggers produces the
                // success toast; the catch below resets it so a failure shows only the error
                // toast.
                wallpaperPending = true;
                Resources resources = getResources();
                AssetManager assetManager = resources.getAssets();
                // The stream is closed in the finally block even if setStream throws.
                InputStream in = assetManager.open(path);
                WallpaperManager wm = WallpaperManager.getInstance(this);
                try {
                    wm.setStream(in);
                } finally {
                    in.close();
                }
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    final class WallpaperChangedReceiver extends BroadcastReceiver {

        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The flag is cleared after the toast, so repeated broadcasts from one wallpaper
            // change show it only once.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private void attachAsWallpaper(int index) {
        if (!wallpaperAllowed) {
            return;
        }

        String path = getPhotoPath(index);
        if (path == "") {
            return;
        }
        // Export the image to shared storage and offer it to other apps through a MediaStore content URI.
        String contentSchemeMimeType = "image/*";
        Uri uri = exportPhoto(index, wallpaperAllowed);
        File file =
                new File(uri.getPath());
        Uri contentUri = Photogallery_1594899982_af545c456c_Content.getMediaStoreUri(this, file);
        if (contentUri != null) {
            // ACTION_ATTACH_DATA with an image type lets the user pick an app that uses the image,
            // such as a wallpaper picker; the grant flags let that app open the content URI.
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(contentUri, contentSchemeMimeType);
            intent.putExtra("mimeType", contentSchemeMimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent openInChooser = Intent.createChooser(intent,
                    getString(R.string.set_as_chooser_title));
            openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
                startActivity(openInChooser);
            } catch (ActivityNotFoundException ae) {

                // No activity handles the chooser, so fall back to setting the wallpaper directly.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.openFallback(this);
                    return;
                }
                try {
                    try {
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(path);
                        try {
                            WallpaperManager.getInstance(this).setStream(in);
                        } finally {
                            in.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (NullPointerException np) {
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener dialogClickListener) {

        // OK and Cancel both route to the same listener, which tells them apart by the button
        // constant it receives.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                Photogallery_1594899982_af545c456c_Content.this);
        AlertDialog dialog =
                alertDialog.setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create();
        dialog.show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Copies the asset into the app's private files directory and exposes it through
     * FileProvider with authority "<package>.provider". Any exception, including a path
     * with no "." (substring(-1) throws), returns null, and no share is started.
     */
    private Intent buildShareIntent(int index) {

        Intent shareIntent = null;
        if (!shareAllowed) {
            return shareIntent;
        }

        shareIntent = new Intent(Intent.ACTION_SEND);
        // Set before the path check, but the intent is discarded if the path is empty.
        shareIntent.setType("image/*");
        String path = getPhotoPath(index);
        if (path ==
                "") {
            return null;
        }

        String extension = path.substring(path.lastIndexOf("."));
        // The copy is named after the current time in milliseconds plus the source extension, e.g.
        // a ".png" asset becomes "<millis>.png", so repeated shares do not overwrite each other.
        String fileName = String.valueOf(System.currentTimeMillis()) + extension;
        File newFile = new File(getFilesDir(), fileName);
        try {
            AssetManager manager = getAssets();
            byte[] buffer = new byte[1024];
            // Both streams are closed by try-with-resources; the loop copies 1024-byte chunks
            // until read returns 0 or -1.
            try (InputStream istr = manager.open(path);
                    FileOutputStream fos = new FileOutputStream(newFile)) {
                int size = -1;
                while ((size = istr.read(buffer, 0, 1024)) > 0)
                    fos.write(buffer, 0, size);
            }
            // getUriForFile throws IllegalArgumentException when no configured provider path
            // covers the files directory; that lands in the catch below and yields null.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), this.getPackageName() + ".provider", newFile);
            /*
             * Let the receiving app read the shared content.
             */
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    uri);
            return shareIntent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; returns null when sharing is
     * disabled or the copy failed, and both callers then start nothing.
     */
    private Intent createShareChooser(int position) {
        if (!shareAllowed) {
            return null;
        }

        Intent si = buildShareIntent(position);
        if (si == null) {
            return null;
        }

        return Intent.createChooser(si,
                getString(R.string.share_using));
    }

    private void setFragmentCaptions(int index, boolean visible, boolean
            animate) {
        // Out-of-range indexes are ignored, e.g. position + 1 on the last page.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment the adapter already holds for this position, or
            // creates one through getItem, and records a weak reference to it.
            PhotoViewerFragment f = (PhotoViewerFragment)
                    pagerAdapter.instantiateItem(viewPager, index);
            if (f != null) {
                f.setCaptionsVisible(visible, animate);
            }
        }
    }

    private Uri exportPhoto(int index, boolean forWallpaper) {
        String path = getPhotoPath(index);
        if (path == "") {
            return null;
        }

        Uri src = Uri.parse(path);
        if (src == null) {
            return null;
        }

        String name = src.getLastPathSegment();

        String extension = name.substring(name.lastIndexOf("."));
        // For wallpaper the base name becomes "wallpaper" and the extension is kept, e.g.
        // ".../gallery_5/sunset.png" becomes "wallpaper.png" (or "wallpaper1.png" if that exists);
        // other exports keep the asset's own name.
        if (forWallpaper) {
            if (name != null && !"".equals(name)) {
                extension = name.substring(name.lastIndexOf("."));
                name = "wallpaper";
            } else {
                extension = ".jpg";
                name = "wallpaper";
            }
        } else {
            if (name == null || "".equals(name)) {
                extension = ".jpg";
                name = "image";
            }
        }

        File f;
        // Froyo and later use the public Pictures directory; older builds build the same Pictures
        // path under external storage by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            // Put the image in DIRECTORY_PICTURES so it's global to the
            // device.
            f = new
                    File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Kamen R Wallpaper Series");

        } else {
            f = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
        }
        if (!f.exists()) {
            f.mkdirs();
        }

        String dst = f.getAbsolutePath();
        if (dst != null) {
            dst = uniqueFileUri(dst, name, extension);
        }

        Uri dstUri = dst != null ? Uri.parse(dst) : null;
        File dstFile = dstUri != null ? new File(dstUri.getPath()) : null;

        if (dstFile != null) {
            AssetFileDescriptor fd;

            AssetManager am = getResources().getAssets();
            try {
                // An IOException here, including one from openFd, is only logged and a partial
                // copy removed. The destination URI is still returned.
                fd = am.openFd(path);
                Photogallery_1594899982_af545c456c_Content.copyAssetToFile(fd, dstFile);
                // Asks the media scanner to index the new file so it appears in the gallery and in
                // MediaStore, where getMediaStoreUri then looks it up.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        dstUri));
            } catch (IOException ex) {
                ex.printStackTrace();
                dstFile.delete();
            }
        }
        return dstUri;
    }

    /**
     * Copies the descriptor's stream to the file in 8192-byte reads; errors are printed and
     * rethrown so exportPhoto can delete a partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd,
                                        File dstFile) throws IOException {
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            byte[]
                    buf = new byte[8192];
            int len;
            inStream = new BufferedInputStream(afd.createInputStream());
            // The buffered stream keeps up to 8192 bytes until it is closed, so the close in the
            // finally block is what writes the file's tail.
            outStream = new BufferedOutputStream(new FileOutputStream(dstFile));
            while ((len = inStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a file to an images content URI: an existing row whose DATA column equals the absolute
     * path gives ".../images/media/<id>", otherwise a new row is inserted if the file exists,
     * otherwise null.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor =
                context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{path},
                        null
                );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id =
                        cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
            } else if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                // The cursor is closed on every return path, including the insert branch.
                cursor.close();
            }
        }
    }

    private static String uniqueFileUri(String parent, String name, String
            extension) {
        String filename = name + extension;
        int idx = 0;
        File f = new File(parent, filename);
        while (f.exists()) {
            ++idx;
            filename = name + idx + extension;
            f = new File(parent, filename);
        }
        return "file://" + parent + File.separator + filename;
    }

    public final class PhotoPagerAdapter extends
            FragmentStatePagerAdapter {

        /**
         * Maps page position to a weak reference of its fragment, so the caption toggle can reach
         * live fragments without keeping destroyed ones in memory.
         */
        Map<Integer, WeakReference<Fragment>>
                fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the length of the file array; getItem indexes titles and captions
            // with the same position, so those arrays must be at least as long.
            return getResources().getStringArray(R.array.Photogallery_1594899982_af545c456c_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {

            Resources resources = getResources();
            if (resources == null) {
                return null;
            }

            String[] fields = resources.getStringArray(R.array.Photogallery_1594899982_af545c456c_photo_files);
            String[] titles = resources.getStringArray(R.array.Photogallery_1594899982_af545c456c_photo_titles);
            String[] captions = resources.getStringArray(R.array.Photogallery_1594899982_af545c456c_photo_captions);
            if (fields == null || titles == null || captions == null) {
                return null;
            }

            int imageType = 5;
            // Same path format as getPhotoPath, but an empty file entry is not filtered out here.
            String imagePath = "Photogallery_1594899982_af545c456c" + "/" + "gallery_" + imageType + "/" + fields[position];
            PhotoViewerFragment pvf =
                    PhotoViewerFragment.newInstance(imagePath, titles[position], captions[position],

                            captionsVisible, imageCache);
            return pvf;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) obj;
                // Any earlier reference for this position is cleared before the new fragment's
                // reference replaces it.
                WeakReference<Fragment> fRef = fragmentRefs.get(position);
                if (fRef != null) {
                    fRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);
            // The map entry stays but its referent is cleared, so lookups for this position return
            // null until the page is created again.
            WeakReference<Fragment> fRef = fragmentRefs.get(position);
            if (fRef != null) {
                fRef.clear();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load done in onCreate for the same placement.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
