package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Photogallery_1594899982_7b4e35a8c8_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int initialIndex;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    private int storagePermissionRequestCode;

    private static ParentActivityResolver navigationHelper = new ParentActivityResolver();


    public Photogallery_1594899982_7b4e35a8c8_Content() {
        super();

        // Initialize fields
        initialIndex = -1;
        restoreIndexFromIntent = true;
        wallpaperAllowed = !FeatureFlags.isWallpaperDisabled();
        shareAllowed = true;
        captionsAllowed = true;
        wallpaperChangedReceiver = new WallpaperChangedReceiver();
        wallpaperSetPending = false;
        captionsVisible = captionsAllowed;
        imageLoader = null;
    }

    /**
     * Export a photo from assets and copy it to a public location as a photo file.
     * @param currentItem the index of the item in the photo gallery
     * @param wallpaperMode if true, we are exporting for wallpaper use, which changes the file name
     * @return the Uri to the file that was saved, or null if the export failed
     */
    private Uri exportPhotoToStorage(int currentItem, boolean wallpaperMode) {
        String asset = getPhotoAssetPath(currentItem);
        if (asset != "") {

            Uri assetUri = Uri.parse(asset);
            if (assetUri != null) {

                String lastPathSegment = assetUri.getLastPathSegment();
                // The extension keeps the dot, e.g. "photo.png" gives ".png".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));

                String baseName = lastPathSegment;
                if (wallpaperMode) {
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                    // In wallpaper mode every export is named wallpaper, wallpaper1, ... whatever
                    // the asset was called.
                    baseName = "wallpaper";
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    baseName = "image";
                    extension = ".jpg";
                }

                File exportDirectory;
                // getExternalStoragePublicDirectory exists only from API 8 (FROYO), so older
                // devices build the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    exportDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
                } else {
                    exportDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
                }
                if (!exportDirectory.exists()) {
                    exportDirectory.mkdirs();
                }
                String exportDirectoryPath = exportDirectory.getAbsolutePath();

                String fullFilePath = null;
                if (exportDirectoryPath != null) {
                    fullFilePath = buildUniqueFileUri(exportDirectoryPath, baseName, extension);
                }
                Uri uri = null;
                File dstFile = null;
                if (fullFilePath != null) {
                    uri = Uri.parse(fullFilePath);
                    if (uri != null) {
                        dstFile = new File(uri.getPath());
                    }
                }

                try {
                    if (null != dstFile) {
                        // openFd gives a descriptor over the packaged asset; copyAssetToFile
                        // closes the streams it opens, and an IOException from it skips the media
                        // scan broadcast below.
                        copyAssetToFile(getResources().getAssets().openFd(asset), dstFile);
                        // Asks the media scanner to index the new file so galleries and
                        // findOrInsertMediaUri can see it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        this.sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial copy is removed, so findOrInsertMediaUri finds no file to offer.
                    dstFile.delete();
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Looks up the provided File in the MediaStore, inserting it if it is not there yet.
     * @param context a Context for the operation
     * @param file a File corresponding to the file that was just saved to storage
     * @return the MediaStore Uri of the file, or null if it could not be found or added.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        // Returns null when the path is neither in the MediaStore nor present on disk.
        Uri mediaUri = null;

        String path = file.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();

        // see if it's already in the MediaStore
        Cursor matches = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{path}, null);
        if (matches != null && matches.moveToFirst()) {
            int id = matches.getInt(matches.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            // otherwise, insert it
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            // Only a path is supplied; the provider fills in the other columns.
            mediaUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (matches != null) {
            matches.close();
        }
        return mediaUri;
    }

    private static String buildUniqueFileUri(String baseDirectory, String baseFilename, String extension) {
        String finalUri;
        String name = baseFilename + extension;
        File file = new File(baseDirectory, name);
        int idx = 0;
        while (file.exists()) {
            ++idx;
            name = baseFilename + idx + extension;
            file = new File(baseDirectory, name);
        }
        finalUri = "file://" + baseDirectory + File.separator + name;
        return finalUri;
    }

    /**
     * The request code set here must equal the case label handled in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        storagePermissionRequestCode = 2;
        final Activity activity = this;
        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                // The same listener serves both dialog buttons, so only the positive button leads
                // on to the permission request; cancel just dismisses.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storagePermissionRequestCode);
                        }
                    }
                };
                showPermissionRationale(rationale, listener);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storagePermissionRequestCode);
            }
        } else {
            // With permission already held, the wallpaper flow runs at once; otherwise it resumes
            // from onRequestPermissionsResult.
            setWallpaperFromAsset(viewPager.getCurrentItem());
        }
    }

    /**
     * Utility method used by the page change callbacks and onOptionsItemSelected
     * @param index the index of the fragment to update (i.e., update caption display state)
     * @param captionsVisible the boolean state caption value to set
     * @param immediate passed on to the fragment together with the caption state
     */
    private void updatePageFragment(int index, boolean captionsVisible, boolean immediate) {
        // The bounds check lets callers pass position + 1 on the last page without a separate
        // test.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // For a page already added, FragmentStatePagerAdapter returns the existing fragment
            // rather than a new one; the override also refreshes the weak reference map.
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (frag != null) {
                frag.setCaptionsVisible(captionsVisible, immediate);
            }
        }
    }

    /**
     * Utility method used by exportPhotoToStorage to copy a photo from assets and save it to file
     * @param assetFileDescriptor a descriptor of the asset data.
     * @param dstFile a File corresponding to the destination of the file to be saved
     * @throws IOException if reading the asset or writing the file fails
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File dstFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // The 8192-byte buffer only sets the copy chunk size; any value works.
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so exportPhotoToStorage skips the media scan for a failed copy.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An exception thrown while closing replaces any exception already in flight from
                // the try block.
                throw e;
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                create().
                show();
    }

    /**
     * Copy the resource asset corresponding to position to app storage and return an Intent for sharing it.
     *
     * @param position the index of the photo in the array of photo assets
     * @return the resulting Intent (the caller will generally want to pass this into startActivity), or null on error
     */
    private Intent buildShareIntent(int position) {

        Intent intent = null;

        if (shareAllowed) {

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            String asset = getPhotoAssetPath(position);
            if (asset != "") {

                String extension = asset.substring(asset.lastIndexOf("."));
                // The temporary file is named from the current time in milliseconds plus the
                // asset's extension, e.g. "<millis>.jpg", so repeated shares do not collide.
                String fileName = System.currentTimeMillis() + extension;
                // Written to internal storage, so it is exposed only through the FileProvider Uri
                // below.
                File newFile = new File(getFilesDir(), fileName);
                try {
                    // Loading asset input stream (source) into a local buffer
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    // Create output stream
                    try (InputStream inputStream = getAssets().open(asset);
                            FileOutputStream outputStream = new FileOutputStream(newFile)) {

                        // Transfer bytes from the source to the destination using the buffer
                        int bytesRead = -1;
                        while ((bytesRead = inputStream.read(buffer, 0, bufferSize)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // The authority "<package>.provider" must match the provider declared for this
                    // app, or getUriForFile fails and the method returns null.
                    Uri streamUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", newFile);

                    // Lets the receiving app read the content Uri without any storage permission
                    // of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, streamUri);

                } catch (Exception e) {
                    // Return null on failure so no share is attempted.
                    intent = null;
                }

            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Copies the resource asset corresponding to position and returns an Intent for sharing it via a system chooser.
     *
     * @param position the index of the photo in the array of photo assets
     * @return the resulting Intent (the caller will generally want to pass this into startActivity), or null on error
     */
    private Intent buildShareChooser(int position) {
        // Null when sharing is disabled or buildShareIntent failed; callers must check before
        // startActivity.
        Intent chooser = null;
        if (shareAllowed) {

            // First create the intent
            Intent intent = buildShareIntent(position);

            // Then pass it into createChooser for brokered behavior
            if (intent != null) {
                chooser = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return chooser;
    }

    /**
     * Resolves the asset path corresponding to position, or an empty string if there is none.
     */
    private String getPhotoAssetPath(int position) {
        // An empty string is the "no photo" result for out-of-range indexes and blank array
        // entries.
        String assetPath = "";

        // Build and filter array of photoFiles
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1594899982_7b4e35a8c8_photo_files);
        if ((position >= 0) && (position < photoFiles.length) && (!"".equals(photoFiles[position]))) {
            // This prefix must stay the same as the one in PhotoPagerAdapter.getItem, or export,
            // share and display would point at different assets.
            assetPath = "Photogallery_1594899982_7b4e35a8c8/gallery_3/" + photoFiles[position];
        }

        return assetPath;
    }

    /**
     * Shows a confirmation when the wallpaper changes after this activity has set it.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only reacts while a set started here is pending, so wallpaper changes made elsewhere
            // show no toast; clearing the flag gives one toast per set.
            if (Photogallery_1594899982_7b4e35a8c8_Content.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Photogallery_1594899982_7b4e35a8c8_Content.this.wallpaperSetPending = false;
            }
        }
    }
    private final BroadcastReceiver wallpaperChangedReceiver;

    /**
     * Set Wallpaper from Asset.
     * Before API 9, unless the wallpaper helper reports that it is available, the asset stream is handed
     * to the WallpaperManager directly; otherwise the photo is exported and a "set as" chooser is launched.
     * @param currentItem the index of the item in the photo gallery
     */
    private void setWallpaperFromAsset(int currentItem) {
        if (wallpaperAllowed) {
            // From API 9 on, the chooser path is always taken; the direct stream path runs only
            // below 9 when the helper is unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
                launchSetAsWallpaper(currentItem);
            } else {
                String asset = getPhotoAssetPath(currentItem);
                if (asset != "") {
                    try {
                        // Set before setStream so the change broadcast it triggers finds the flag
                        // already true.
                        wallpaperSetPending = true;   // Set the boolean to display the wallpaper changed message
                        InputStream is = getResources().getAssets().open(asset);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        try {
                            wpm.setStream(is);
                        } finally {
                            is.close();
                        }
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Reset on failure so a later, unrelated change does not show the success
                        // toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void launchSetAsWallpaper(int currentItem) {
        if (wallpaperAllowed) {
            String asset = getPhotoAssetPath(currentItem);
            if (asset != "") {
                // wallpaperAllowed is always true inside this branch, so the export always uses
                // the "wallpaper" base name.
                Uri savedImageUri = exportPhotoToStorage(currentItem, wallpaperAllowed);
                Uri newUri = findOrInsertMediaUri(this, new File(savedImageUri.getPath()));
                if (null != newUri) {
                    // Launch the intent
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(newUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String title = getString(R.string.set_as_chooser_title);
                    Intent chooser = Intent.createChooser(intent, title);
                    // The chooser is started with NEW_TASK set on it.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException anf) {
                        // When no app can take ACTION_ATTACH_DATA, the helper is tried first, then
                        // the direct WallpaperManager stream.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                if (asset != "") {
                                    wallpaperSetPending = true;   // Set the boolean to display the wallpaper changed message
                                    InputStream is = getResources().getAssets().open(asset);
                                    WallpaperManager wpm = WallpaperManager.getInstance(this);
                                    try {
                                        wpm.setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    this.getActivityTitleForAnalytics();
                                }
                            } catch (IOException e) {
                                wallpaperSetPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException npe) {
                                // nothing to do
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pager adapter that also keeps weak references to the fragments it instantiates, keyed by
     * position, so that a viewer fragment can be looked up by its page index.
     */

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references let pages the adapter has dropped be collected; the map only finds
         * fragments still alive. Keys stay after destroyItem, with cleared references.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);

            // Update the fragment map
            final WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the array on every call, so the page count always equals the number of
            // photo_files entries.
            return getResources().getStringArray(R.array.Photogallery_1594899982_7b4e35a8c8_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {

            Fragment fragment = null;

            // Build and filter photo arrays
            Resources res = getResources();
            if (res != null) {

                // Load main photo arrays
                String[] photoFiles = res.getStringArray(R.array.Photogallery_1594899982_7b4e35a8c8_photo_files);
                String[] captions = res.getStringArray(R.array.Photogallery_1594899982_7b4e35a8c8_photo_captions);
                String[] titles = res.getStringArray(R.array.Photogallery_1594899982_7b4e35a8c8_photo_titles);

                if ((photoFiles != null) && (captions != null) && (titles != null)) {
                    String asset = "Photogallery_1594899982_7b4e35a8c8/gallery_3/" + photoFiles[position];
                    // New fragments take the current captionsVisible, which is why onCreate
                    // restores it before the adapter is set.
                    fragment = PhotoViewerFragment.newInstance(asset, titles[position], captions[position], captionsVisible, imageLoader);
                }
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                WeakReference<Fragment> ref;
                // Every page must be a PhotoViewerFragment; the cast throws otherwise.
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                ref = fragmentRefs.get(position);
                if (ref != null)
                    ref.clear();
                // An older reference for the same position is cleared and replaced, so the map
                // holds at most one entry per page.
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899982_7b4e35a8c8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // handle the custom notion of pinned/unpinned
        int superResId = super.getDetailOverridesResId();
        int overridesResId = superResId;
        // Unpinned styles are swapped for their pinned counterparts; any other style is returned
        // unchanged.
        if (superResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (superResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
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
    protected boolean isParentReachable() {
        return Photogallery_1594899982_7b4e35a8c8_Content.navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context Menu Selection. Known groups are consumed here, anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            // Group ids 1 and 3 match those added in onCreateContextMenu; group 2 is consumed with
            // no action.
            switch (item.getGroupId()) {
                case 1: {
                    // Set as Wallpaper
                    if (wallpaperAllowed) {
                        checkStoragePermission();
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    handled = true;
                    break;
                }
                case 3: {
                    // Share photo
                    if (shareAllowed) {
                        Intent shareChooser = buildShareChooser(currentItem);
                        if (shareChooser != null)
                            startActivity(shareChooser);
                    }
                    handled = true;
                    break;
                }
            }
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1594899982_7b4e35a8c8_activity_title);

        // Restore the caption state if there is a saved one - true by default
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;

        // Setup image loader
        imageLoader = ImageCache.getInstance(this);

        // install the wallpaper changed receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two must stay paired for the
        // activity's whole life.
        registerReceiver(wallpaperChangedReceiver, filter);

        // Connect the fragment adapter and the data source to the view pager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Initialize the view pager and connect the adapter
        viewPager = findViewById(R.id.pager);

        // Configure the gap between pages
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()
        );
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Get the initial view
        if (restoreIndexFromIntent) {
            Bundle b = getIntent().getExtras();
            int position = -1;
            if (b != null) {
                // -1 marks a missing extra, and the pager then stays on page 0.
                position = b.getInt("index_position", -1);
            }
            if (position != -1) {
                // false jumps straight to the page with no scroll animation.
                viewPager.setCurrentItem(position, false);
            }
        }

        // load the ad into the content ad layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperAllowed) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        boolean handled = false;
        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                // Removed items cannot be chosen, which is why onOptionsItemSelected does not
                // check wallpaperAllowed again.
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Share action in the toolbar
        if (shareAllowed) {
            // The share item is added in code under R.id.share and always shown in the toolbar.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        handled = super.onCreateOptionsMenu(menu);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load the ad into the content ad layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unhook the wallpaper changed receiver
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = viewPager.getCurrentItem();
                // The visible page gets true; the other live pages below get false.
                updatePageFragment(currentItem, captionsVisible, true);

                // Only fragments still held by a live weak reference are updated; pages built
                // later read captionsVisible in getItem.
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoFragment != null) {
                        photoFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                handled = true;
                break;

            case R.id.set_as_wallpaper:
                checkStoragePermission();
                handled = true;
                break;

            case R.id.share:
                Intent shareChooser = buildShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null)
                    startActivity(shareChooser);
                handled = true;
                break;
        }

        // If the menu item was unhandled, pass it to the base class implementation
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // Keep the caption state of the current and the next page in sync while scrolling
        updatePageFragment(position, captionsVisible, false);
        // May pass one past the last page; updatePageFragment ignores it.
        updatePageFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.currentPhotoView = null;
        // Keep the caption state of the selected page in sync
        updatePageFragment(position, captionsVisible, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Must match storagePermissionRequestCode set in checkStoragePermission.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromAsset(viewPager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores the caption visibility state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The "CaptionState" key and its default of true must match onCreate and
            // onSaveInstanceState.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the caption visibility state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    private boolean restoreIndexFromIntent;
    private boolean wallpaperAllowed;
    private boolean shareAllowed;
    private boolean captionsAllowed;
    /**
     * Written when a set starts or fails and read by the receiver; a receiver registered without a
     * handler runs on the main thread, as this code does.
     */
    private boolean wallpaperSetPending;
    private boolean captionsVisible;
    private ImageCache imageLoader;

}
