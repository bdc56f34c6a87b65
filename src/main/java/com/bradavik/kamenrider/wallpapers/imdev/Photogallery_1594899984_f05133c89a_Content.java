/*
 * Shows the bundled gallery photos in a swipeable ViewPager, one PhotoViewerFragment per page with
 * its title and caption, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. Caption visibility is held in captionsVisible, pushed to pages through
 * applyFragmentState and the adapter's weak fragment cache, and kept across recreation under the
 * "CaptionState" bundle key. A wallpaper request runs ensureStoragePermission, then
 * setAsWallpaper, which either exports the asset to the public Pictures folder and offers an
 * ATTACH_DATA chooser, or calls WallpaperManager.setStream directly. Before each direct setStream,
 * wallpaperSetPending is raised; the WALLPAPER_CHANGED receiver registered in onCreate reports
 * success and lowers it. Sharing copies the asset into app-private storage and hands it out
 * through a FileProvider URI.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.Manifest;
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

public class Photogallery_1594899984_f05133c89a_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * A single static resolver shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentActivityResolver parentNavigator = new AndromoActivity.ParentActivityResolver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean useIntentIndex = true;
    /**
     * Fixed when the activity is constructed. It hides the wallpaper menu entries and turns both
     * wallpaper paths into no-ops when the feature flag disables wallpapers.
     */
    private boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
    private boolean canShare = true;

    private boolean captionsAllowed = true;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Raised just before a direct WallpaperManager.setStream call and lowered by the receiver or
     * on failure, so the success toast appears only for this activity's own requests.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Starts at captionsAllowed, but onCreate overwrites it from the saved state when there is
     * one.
     */
    private boolean captionsVisible = captionsAllowed;
    /**
     * Always set to 2 by ensureStoragePermission, the same code that onRequestPermissionsResult
     * matches.
     */
    private int permissionRequestCode;
    /**
     * Assigned in onCreate before the adapter exists, so every fragment built by getItem receives
     * it.
     */
    private ImageCache imageCache = null;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps each of the two unpinned detail styles for its pinned counterpart. Any other style id
     * from the superclass is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gate for setting the wallpaper. If storage write access is already granted, it sets the
     * current page at once. Otherwise it requests access with code 2, first showing a rationale
     * dialog when the system asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The rationale dialog gives the same listener to both buttons, so only OK
                        // leads to the request and Cancel does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(
                                    Photogallery_1594899984_f05133c89a_Content.this, new String[]{Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    private Uri exportPhoto(int position, boolean forWallpaper) {
        String src = getPhotoAssetPath(position);
        Uri exportUri = null;
        File dstFile = null;
        if (src != "") {
            Uri imageUri = Uri.parse(src);
            if (imageUri != null) {
                String fileName = imageUri.getLastPathSegment();
                // The extension keeps its leading dot, so it can be appended directly to the base
                // name.
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }
                File dstFolder;
                // getExternalStoragePublicDirectory exists only from Froyo on, so older builds
                // assemble the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dstFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Kamen R Wallpaper Series");
                } else {
                    dstFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "Kamen R Wallpaper Series");
                }
                if (!dstFolder.exists()) {
                    dstFolder.mkdirs();
                }
                String dstPath = dstFolder.getAbsolutePath();
                if (dstPath != null) {
                    dstPath = uniqueFilePath(dstPath, fileName, fileExt);
                }
                if (dstPath != null) {
                    exportUri = Uri.parse(dstPath);
                    if (exportUri != null) {
                        dstFile = new File(exportUri.getPath());
                    }
                }
                // A copy failure is only logged and a partial copy removed. The URI computed above
                // is still returned.
                if (dstFile != null) {
                    try {
                        AssetFileDescriptor afd =
                                getResources().getAssets().openFd(src);
                        copyAssetToFile(afd, dstFile);
                        // Asks the media scanner to index the new file so that gallery apps and
                        // the MediaStore lookup can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        dstFile.delete();
                    }
                }
                return exportUri;
            }
        }
        return null;
    }

    /**
     * Resolves a file to a MediaStore images content URI. It matches the DATA column against the
     * absolute path: a found row id of 42 gives ".../images/media/42". An existing file with no
     * row gets a newly inserted row, and a missing file gives null. The cursor is closed in every
     * case.
     */
    private static Uri findMediaStoreUri(Context context, File file) {
        String path = file.getAbsolutePath();
        String[] projection = new String[]{
                MediaStore.Images.Media._ID
        };
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        try {
            if (c != null && c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String uniqueFilePath(String folderPath, String fileName, String ext) {
        String candidateName = fileName + ext;
        File candidateFile = new File(folderPath, candidateName);
        int count = 0;
        while (candidateFile.exists()) {
            candidateName = fileName + (++count) + ext;
            candidateFile = new File(folderPath, candidateName);
        }
        return "file://" +
                folderPath + File.separator + candidateName;
    }

    /**
     * Streams the asset into dstFile through an 8 KB buffer. Errors are logged and rethrown so
     * that exportPhoto can delete the partial file, and the finally block closes both streams.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dstFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buff = new byte[8192];
            int len;
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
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
                throw e;
            }
        }
    }

    // Scroll state changes need no handling.
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    // While scrolling, both visible pages get the current caption state.
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Covers both pages that can be on screen mid-swipe. On the last page position + 1 is out
        // of range and applyFragmentState ignores it.
        applyFragmentState(position, captionsVisible, false);
        applyFragmentState(position + 1, captionsVisible, false);
    }

    // A page was selected.
    @Override
    public final void onPageSelected(int position) {
        pager.currentPhotoView = null;
        applyFragmentState(position, captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899984_f05133c89a_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group ids given in onCreateContextMenu: group 1 sets the wallpaper and
     * group 3 shares. Group 2 is consumed with no action, and other groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent intent = createShareChooser(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order of steps matters here. The caption state and the image cache are set before the
     * adapter is created, so the first fragments from getItem start with the right values. The
     * receiver registered here is unregistered in onDestroy.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Photogallery_1594899984_f05133c89a_activity_title);
        // A saved state without the key defaults to showing captions. A fresh start uses
        // captionsAllowed.
        captionsVisible = savedState != null ? savedState.getBoolean("CaptionState", true) : captionsAllowed;
        imageCache = ImageCache.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a display density of 2.0 that is
        // 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            Bundle intentBundle = getIntent().getExtras();
            int positionExtra = -1;
            if (intentBundle != null) {
                positionExtra = intentBundle.getInt("index_position", -1);
            }
            if (positionExtra != -1) {
                // smoothScroll is false, so the pager jumps straight to the requested page without
                // animating through the pages before it.
                pager.setCurrentItem(positionExtra, false);
            }
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The group ids used here, 1 for wallpaper and 3 for share, are the keys onContextItemSelected
     * dispatches on; each entry is added only when its feature is enabled.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the options menu and removes the captions and wallpaper items when those features
     * are off. The share item is added in code, with its own icon, and pinned to the toolbar.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is destroyed.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Flips the shared flag and animates the change on the visible page. Every other
            // fragment still held in the cache is updated without animation. Fragments already
            // collected pick the flag up later, from getItem or from applyFragmentState during
            // scrolling.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                applyFragmentState(currentItem, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // The value is null when the position was never instantiated, and it is
                    // cleared after destroyItem, so only live fragments are touched.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        cachedFragment = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent chooser = createShareChooser(pager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the code used in ensureStoragePermission. On a grant, the wallpaper is set
            // from whichever page is current when the result arrives.
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, so both restore paths agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Written under the key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * FragmentStatePagerAdapter.instantiateItem returns the page's existing fragment or creates
     * one, and the override here also refreshes fragmentCache. Indexes outside 0..count-1 are
     * ignored.
     */
    private void applyFragmentState(int index, boolean captionsVisible, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager,
                    index);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Both buttons report to the same listener, which decides by the button id it receives.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton
                (android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's files directory under a millisecond-timestamp name with the
     * same extension, for example "<millis>.jpg". It then wraps the file in a FileProvider URI
     * with read permission. Any exception, including a FileProvider authority or path mismatch,
     * gives null.
     */
    private Intent buildShareIntent(int position) {
        if (canShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String src = getPhotoAssetPath(position);
            if (src != "") {
                String fileType = src.substring(src.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + fileType;
                File file = new File(getFilesDir(), fileName);
                try {
                    int size = 1024;
                    byte[] buffer = new byte[size];
                    try (InputStream inputStream = getAssets().open(src);
                            FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        int length;
                        while ((length = inputStream.read(buffer, 0, size)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                    }
                    // The authority is the package name plus ".provider", and it must match the
                    // FileProvider declared for this package.
                    String authority = getPackageName() + ".provider";
                    Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), authority,
                            file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    return intent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Puts the share intent inside a system chooser titled with share_using. Returns null when
     * sharing is off or the share intent could not be built.
     */
    private Intent createShareChooser(int position) {
        Intent chooserIntent = null;
        if (canShare) {
            Intent intent = buildShareIntent(position);
            if (intent != null) {
                chooserIntent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return chooserIntent;
    }

    /**
     * Maps a page index to its asset path under the gallery folder, for example entry "a.jpg"
     * gives ".../gallery_11/a.jpg". It returns "" for out-of-range indexes and for empty entries.
     * getItem builds page paths with the same prefix.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFilenames = getResources().getStringArray(R.array.Photogallery_1594899984_f05133c89a_photo_files);
        if (position < 0 || position >= photoFilenames.length || "".equals(photoFilenames[position])) {
            return "";
        }
        return "Photogallery_1594899984_f05133c89a/gallery_11/" + photoFilenames[position];
    }

    /**
     * From Gingerbread on, or when WallpaperHelper asks for it, the chooser path is used.
     * Otherwise the asset is streamed straight into WallpaperManager. A failure there lowers the
     * pending flag and shows a failure toast instead of waiting for the broadcast.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
                setAsWallpaperViaChooser(position);
            } else {
                String src = getPhotoAssetPath(position);
                if (src != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets().open(src);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the photo, resolves its MediaStore URI and offers the "Set as" ATTACH_DATA chooser.
     * The MIME type is given both as the data type and as a "mimeType" extra, and read and write
     * grants go to the picked app. If no app handles it, WallpaperHelper's fallback is used when
     * present, and otherwise the asset is set directly with WallpaperManager.
     */
    private void setAsWallpaperViaChooser(int position) {
        if (canSetWallpaper) {
            String src = getPhotoAssetPath(position);
            if (src != "") {
                Uri exportedPhotoUri = exportPhoto(position, canSetWallpaper);
                Uri imageUri = findMediaStoreUri(this, new File(exportedPhotoUri.getPath()));
                if (imageUri != null) {
                    Intent chooser = new Intent(Intent.ACTION_ATTACH_DATA);
                    chooser.setDataAndType(imageUri, "image/*");
                    chooser.putExtra("mimeType", "image/*");
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent
                            .FLAG_GRANT_WRITE_URI_PERMISSION);
                    chooser = Intent.createChooser(chooser, getString(R.string.set_as_chooser_title));
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                if (src != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream inputStream = getResources().getAssets().open(src);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e2) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one PhotoViewerFragment per photo file. fragmentCache maps each position to a weak
     * reference to its latest fragment, so the activity can reach live pages without keeping them
     * in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The map entry stays after destroyItem but its reference is cleared, so later lookups see
         * null for this position.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        /**
         * Reads the photo file array on each call, so the page count always equals the number of
         * entries in the filenames array.
         */
        public int getCount() {
            Resources resources = Photogallery_1594899984_f05133c89a_Content.this.getResources();
            return resources.getStringArray(R.array.Photogallery_1594899984_f05133c89a_photo_files).length;
        }

        /**
         * Reads the three parallel arrays at the same index, so the titles and captions arrays
         * need at least as many entries as the filenames array. The current captionsVisible is
         * passed in so that newly created pages match the latest toggle.
         */
        public Fragment getItem(int position) {
            Resources resources = Photogallery_1594899984_f05133c89a_Content.this.getResources();
            if (resources != null) {
                String[] photoFilenames = resources.getStringArray(R.array.Photogallery_1594899984_f05133c89a_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Photogallery_1594899984_f05133c89a_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Photogallery_1594899984_f05133c89a_photo_captions);
                if (!(photoFilenames == null || photoTitles == null || photoCaptions == null)) {
                    return PhotoViewerFragment.newInstance("Photogallery_1594899984_f05133c89a/gallery_11/" + photoFilenames[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }
            return null;
        }

        /**
         * Replaces any earlier weak reference for this position, so the cache always points at the
         * fragment most recently returned for that position.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
            if (fragment != null) {
                WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
                if (fragmentRef != null) fragmentRef.clear();
                fragmentCache.put(position, new WeakReference<>(fragment));
            }
            return fragment;
        }
    }

    /**
     * Listens for every wallpaper change but shows the success toast only while this activity has
     * a direct setStream request pending. It then lowers the flag, so each request gives at most
     * one toast.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
