/*
 * Shows a swipeable gallery of photos stored as app assets, each with a title and caption, and
 * lets the user toggle captions, share the current photo or set it as wallpaper. Three parallel
 * string-array resources (file names, titles, captions) are indexed by pager position. The adapter
 * builds one viewer fragment per position and keeps weak references so that a caption toggle can
 * reach pages already built. One caption flag is saved in the instance state and pushed to
 * fragments on scroll, page selection and toggle. Sharing copies the asset into private storage
 * and hands out a provider URI; setting a wallpaper first checks storage permission, then either
 * streams the asset to the wallpaper manager or exports it to the public Pictures folder and
 * offers a "set as" chooser.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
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

/**
 * Detail activity that hosts the photo pager and listens to its own page changes, so caption state
 * follows whichever page is visible.
 */
public class Photogallery_1594899982_f86b88875d_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by all instances of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.ParentActivityResolver sharedHelper = new AndromoActivity.ParentActivityResolver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int lastIndex = -1;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first photo.
     */
    private boolean readIndexFromExtras = true;
    /**
     * Read once at construction; it gates the wallpaper menu item, the wallpaper context item and
     * both wallpaper code paths.
     */
    private boolean wallpaperSupported = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

    /**
     * Set to true only just before a direct setStream call and cleared on failure, so a wallpaper
     * change made elsewhere while this is false shows no toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * This copies captionsEnabled at field initialisation; onCreate and onRestoreInstanceState
     * overwrite it with any saved state.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Set in onCreate before the adapter is attached to the pager, and passed to every fragment
     * that getItem builds.
     */
    private ImageCache imageCache = null;

    /**
     * Set to 2 before each permission request; onRequestPermissionsResult only acts on request
     * code 2.
     */
    private int permissionRequestCode;

    /**
     * Fires on every ACTION_WALLPAPER_CHANGED broadcast while the activity is registered, not only
     * on changes made here.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The flag is cleared after the toast, so one pending set gives at most one success
            // message.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by pager position. Weak references keep the map from holding fragments alive after
         * the state adapter drops them; entries are cleared but never removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads the three parallel arrays and uses position as an index into each, so titles and
         * captions need at least as many entries as file names. For example, position 2 with file
         * name "c.jpg" gives the gallery folder prefix, then "/gallery_2/c.jpg". Returns null only
         * when resources or an array are null.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFilenames = res.getStringArray(R.array.Photogallery_1594899982_f86b88875d_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Photogallery_1594899982_f86b88875d_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Photogallery_1594899982_f86b88875d_photo_captions);

                if (photoFilenames != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance("Photogallery_1594899982_f86b88875d" + "/gallery_2/" + photoFilenames[position],
                            photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }
            return null;
        }

        @Override
        public final int getCount() {
            // The page count comes only from the file-name array; titles and captions are not
            // counted.
            return getResources().getStringArray(R.array.Photogallery_1594899982_f86b88875d_photo_files).length;
        }

        /**
         * The superclass returns the fragment the manager still holds or else calls getItem. The
         * result is cast to PhotoViewerFragment, so getItem must return that type. Any older weak
         * reference at the same position is cleared before being replaced.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> weak = fragmentRefs.get(position);
                if (weak != null) {
                    weak.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays after this. Later lookups get a reference whose get() returns
            // null, which the caption loop treats as no fragment.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragment = fragmentRefs.get(position);
            if (fragment != null) {
                fragment.clear();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1594899982_f86b88875d_activity_title);

        // A saved state restores "CaptionState" (true if the key is missing); a fresh start uses
        // captionsEnabled.
        captionsVisible = savedInstanceState != null
                ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // Fetched before the adapter is built so that getItem never passes a cache that has not
        // been set yet.
        imageCache = ImageCache.getInstance(this);

        // Listen for wallpaper changes to confirm a wallpaper was set
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        // Instantiate image pager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen; at density 2.0 this is 32 px between
        // pages, and the cast truncates any fraction.
        int offset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(offset);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (readIndexFromExtras) {
            Bundle extras = getIntent().getExtras();
            // -1 stands for both a missing extras bundle and a missing key, and in either case the
            // pager stays on page 0.
            int startingIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            if (startingIndex != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(startingIndex, false);
            }
        }
        // The ad is loaded after the pager is set up; onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Empty because only scroll and selection events affect caption state.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Applies the current caption state, without animation, to this page and the one
        // after it. updateFragmentState ignores position + 1 past the last page.
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState((position + 1), captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets the pager's currentPhotoView before the caption state is applied to the newly
        // selected page.
        viewPager.currentPhotoView = null;
        updateFragmentState(position, captionsVisible, false);
    }

    /**
     * The bounds check lets callers pass any index, such as position + 1 on the last page.
     * instantiateItem returns the existing fragment or builds one through getItem, so this call
     * can also create and register a fragment.
     */
    private void updateFragmentState(int index, boolean captionsVisible, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.captions:
                // The shared flag is flipped first so that fragments getItem creates later start
                // with the new value.
                captionsVisible = !captionsVisible;
                int currentPos = viewPager.getCurrentItem();
                // Only the current page receives animate true. Cached pages are updated with
                // false, and pages never built take captionsVisible when getItem creates them.
                updateFragmentState(currentPos, captionsVisible, true);
                // Visits every position, but only fragments still reachable through fragmentRefs
                // are updated; the current page was already handled with animation above.
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(index);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (index != currentPos && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;

            case R.id.share:
                // buildShareChooser returns null when sharing is off or the asset copy fails, and
                // in that case nothing is started.
                Intent shareChooser = buildShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null)
                    startActivity(shareChooser);
                return true;

            case R.id.set_as_wallpaper:
                // The wallpaper action always goes through the permission check, which may finish
                // later in onRequestPermissionsResult.
                ensureStoragePermissionThenSet();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * There are three outcomes. With permission granted, the wallpaper is set at once. If the user
     * denied before and a rationale is due, a dialog is shown and only its OK button requests
     * permission. Otherwise permission is requested directly. Both requests use code 2, and the
     * result handler then sets the wallpaper for the page that is current at that time.
     */
    private void ensureStoragePermissionThenSet() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel shares this listener but does nothing, so the wallpaper
                                // is not set.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Photogallery_1594899982_f86b88875d_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaperForPosition(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A null bundle keeps the current value, and a bundle without the key gives true.
        captionsVisible = savedInstanceState != null
                ? savedInstanceState.getBoolean("CaptionState", true) : captionsVisible;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Share code
    private String getPhotoAssetPath(int position) {
        // Returns "" for an out-of-range position or an empty file name; with five files, position
        // 5 gives "". Otherwise it builds the same asset path as getItem.
        String[] photoFilenames = getResources().getStringArray(R.array.Photogallery_1594899982_f86b88875d_photo_files);
        return (position >= 0 && position < photoFilenames.length && !"".equals(photoFilenames[position]))
                ? "Photogallery_1594899982_f86b88875d" + "/gallery_2/" + photoFilenames[position] : "";
    }

    /**
     * Copies the asset into the app's private files directory and returns a send intent that
     * carries a FileProvider URI for the copy. Returns null if sharing is off, the path is empty,
     * or any step throws. The copy stays in the files directory after sharing.
     */
    private Intent buildShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // The extension keeps its dot, so "c.png" gives ".png" and the file is named with
                // the current time in milliseconds plus ".png". A name with no dot makes
                // substring(-1) throw, which the catch below turns into null.
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;

                File file = new File(getFilesDir(), filename);

                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    try (InputStream is = getAssets().open(assetPath);
                            FileOutputStream fos = new FileOutputStream(file)) {
                        while ((length = is.read(buffer, 0, buffer.length)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    }

                    // The authority is the package name plus ".provider", so it must match the
                    // provider declared for this app.
                    Uri photoUri = FileProvider.getUriForFile(
                            getApplicationContext(), getPackageName() + ".provider", file);
                    // The read grant lets the receiving app open the content URI without storage
                    // permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    return shareIntent;
                } catch (Exception e) { /* fail silently */ }
            }
        }

        return null;
    }

    /**
     * Wraps the send intent in a chooser titled with share_using; it returns null exactly when
     * buildShareIntent does.
     */
    private Intent buildShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    private void setWallpaperForPosition(int position) {
        if (wallpaperSupported) {
            // The direct setStream path runs only below Gingerbread when WallpaperHelper does not
            // ask for the chooser; every other case goes through launchSetAsWallpaper.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        // Set before writing so that the ACTION_WALLPAPER_CHANGED broadcast caused
                        // by setStream shows the success toast.
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        // Cleared on failure so that a later, unrelated wallpaper change does not
                        // show the success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                launchSetAsWallpaper(position);
            }
        }
    }

    /**
     * Exports the photo to public Pictures and looks up or creates its MediaStore entry. It then
     * offers an ACTION_ATTACH_DATA chooser so another app can set the wallpaper. If no activity
     * can handle it, the WallpaperHelper fallback is used, or else the asset is streamed to the
     * wallpaper manager directly.
     */
    private void launchSetAsWallpaper(int position) {
        if (wallpaperSupported) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                Uri assetUri = exportPhotoToPictures(position, wallpaperSupported);
                Uri contentUri = findOrInsertMediaUri(this, new File(assetUri.getPath()));
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Read and write grants on the content URI let the chosen app open and process
                    // the image.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // The chooser is started in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException anf) {
                        // Only reached when no installed app handles the chooser intent.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream is = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhotoToPictures(int position, boolean isWallpaper) {
        Uri wallpaperUri = null;
        String wallpaperPath = getPhotoAssetPath(position);
        if (wallpaperPath != "") {
            // The asset path is parsed as a URI only to take its last path segment, the file name.
            Uri assetUri = Uri.parse(wallpaperPath);
            if (assetUri != null) {
                String assetName = assetUri.getLastPathSegment();
                String extension = assetName.substring(assetName.lastIndexOf("."));
                String filePath = "";
                if (isWallpaper) {
                    // Fallback names cover an empty last segment: "wallpaper.jpg" for wallpapers
                    // and "image.jpg" otherwise.
                    if (assetName == null || "".equals(assetName)) {
                        assetName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = assetName.substring(assetName.lastIndexOf("."));
                        assetName = "wallpaper";
                    }
                } else {
                    if (assetName == null || "".equals(assetName)) {
                        assetName = "image";
                        extension = ".jpg";
                    }
                }

                File dir;
                // Froyo and later use the public Pictures directory API; older builds assemble the
                // same Pictures/subfolder path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Kamen R Wallpaper Series");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator +
                            "Kamen R Wallpaper Series");
                }

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                filePath = dir.getAbsolutePath();
                if (filePath != null) {
                    filePath = buildUniqueFileUri(filePath, assetName, extension);
                }

                File newFile = null;
                if (filePath != null) {
                    wallpaperUri = Uri.parse(filePath);
                    if (wallpaperUri != null) {
                        newFile = new File(wallpaperUri.getPath());
                    }
                }
                if (newFile != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the package. A
                        // compressed asset throws FileNotFoundException, which is caught below,
                        // and the empty file is deleted.
                        copyAssetToFile(getResources().getAssets().openFd(wallpaperPath), newFile);
                        // The scan runs asynchronously, so findOrInsertMediaUri must also handle a
                        // file that has no MediaStore row yet.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        newFile.delete();
                    }
                }
            }
        }
        return wallpaperUri;
    }

    /**
     * Queries MediaStore images for a row whose DATA column equals the file's absolute path and
     * builds its content URI from the first match; id 42 gives EXTERNAL_CONTENT_URI/42. With no
     * match it inserts a row holding only DATA if the file exists. Otherwise it returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        Uri mediaUri = null;

        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{ filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                mediaUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // The cursor is closed after both branches, whether a row was found or not.
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    private static String buildUniqueFileUri(String filePath, String filename, String extension) {
        String newUri;
        String newFilename = filename + extension;
        File newFile = new File(filePath, newFilename);

        int counter = 0;
        while (newFile.exists()) {
            counter++;
            newFilename = filename + counter + extension;
            newFile = new File(filePath, newFilename);
        }
        newUri = "file://" + filePath + File.separator + newFilename;

        return newUri;
    }

    /**
     * OK and Cancel use the same listener, which must tell them apart by the button argument.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is interrupted, does nothing. On a
                // grant, the page current at that moment is used.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperForPosition(viewPager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks until end of stream, closing both streams in finally. Errors
     * from the copy or from closing are printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dstFile) throws IOException {
        BufferedInputStream bis = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            int read;
            bis = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            while ((read = bis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperSupported) {
            // Context items are told apart by group id (1 for wallpaper, 3 for share); every item
            // id is 0, so onContextItemSelected switches on the group.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int photoPos = viewPager.getCurrentItem();
        // A pager with no adapter data reports -1, and then the superclass handles the item.
        if (photoPos == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperSupported) {
                        ensureStoragePermissionThenSet();
                    }
                    break;
                } case 2: {
                    break;
                } case 3: {
                    if (shareEnabled) {
                        Intent shareIntent = buildShareChooser(photoPos);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                } default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the possible parent activity class names to the base class from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899982_f86b88875d_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared resolver using the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Swaps the two unpinned detail styles for their pinned versions and leaves any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must provide the pager and contentAdLayout ids that onCreate looks
        // up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Inflates the menu, then removes the caption and wallpaper items for disabled features. The
     * share item is added in code with a fixed icon and is always shown in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate when the base class signals a delayed load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
