/*
 * Shows a swipeable pager of photos bundled as app assets, with captions the user can toggle, and
 * lets the user set the current photo as wallpaper or share it. The pager adapter builds one
 * viewer fragment per entry in a filename string array, and getPhotoPath maps a pager position to
 * the asset path that the share and wallpaper actions both start from. Setting a wallpaper first
 * checks the external storage write permission. It then either streams the asset straight into
 * WallpaperManager, or copies it to the public pictures folder, finds its media store URI and
 * offers a "set as" chooser. The wallpaperSetPending flag is shared between the direct route and a
 * receiver registered in onCreate and unregistered in onDestroy, and caption visibility lives in
 * one field that is saved under "CaptionState" and pushed to live fragments through the adapter's
 * weak reference map.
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
import android.widget.LinearLayout;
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

public class Photogallery_1594899984_8cb7aeaee7_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * One resolver shared by every instance; isParentReachable asks it with the key "material".
     */
    private static ParentActivityResolver navigationChecker = new ParentActivityResolver();

    PhotoPagerAdapter adapter;
    PhotoViewPager viewPager;
    int selectedPosition = -1;
    /**
     * While true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean restorePositionFromIntent = true;
    /**
     * Read once per instance from FeatureFlags; it gates the wallpaper menu items, the context
     * menu entry and both wallpaper routes.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager call. It is cleared when that call fails, or by
     * the receiver once it has shown the success toast, so a wallpaper change made while it is
     * false shows nothing.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Starts from captionsEnabled at construction; onCreate and onRestoreInstanceState overwrite
     * it from saved state when there is any.
     */
    private boolean captionsVisible = captionsEnabled;
    private ImageCache imageCache = null;
    /**
     * Set to 2 in checkPermissionThenSetWallpaper, the same literal that
     * onRequestPermissionsResult tests for.
     */
    private int storagePermissionRequestCode;

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        // Only request code 2, the storage permission request, is handled here; any other code
        // goes to the superclass.
        if (requestCode == 2) {
            // An empty result array means the request was cancelled. A cancel or a denial falls
            // through silently, with no wallpaper and no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, yay!
                applyWallpaper(viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Uri prepareWallpaperFile(int position, boolean isForWallpaper) {
        String filePathString = getPhotoPath(position);
        if ("".equals(filePathString) || Uri.parse(filePathString) == null) {
            return null;
        }
        Uri sourceFile = Uri.parse(filePathString);
        String filename = sourceFile.getLastPathSegment();
        // The extension keeps its dot, e.g. "gallery_9/photo.jpg" gives ".jpg", and
        // makeUniqueFilePath appends it unchanged.
        String fileExtn = filename.substring(filename.lastIndexOf("."));
        if (isForWallpaper) {
            if (filename != null && !"".equals(filename)) {
                fileExtn = filename.substring(filename.lastIndexOf("."));
                filename = "wallpaper";
            } else {
                // some kind of default
                filename = "wallpaper";
                fileExtn = ".jpg";
            }
        } else {
            if (filename == null || "".equals(filename)) {
                // some kind of default if original filename is unaccessible
                filename = "image";
                fileExtn = ".jpg";
            }
        }

        File mediaStorageDir;

        // getExternalStoragePublicDirectory arrived with API level 8, so older releases build the
        // same Pictures path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Public pictures directory for saved wallpapers
            mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
        } else {
            mediaStorageDir = new File(
                    Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                            "Kamen R Wallpaper Series");
        }

        // The mkdirs result is ignored. If the folder can't be made, the copy below throws an
        // IOException, which is only logged; a partial copy is removed.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        String dstFilename = mediaStorageDir.getAbsolutePath();
        if (dstFilename != null) {
            dstFilename = makeUniqueFilePath(dstFilename, filename, fileExtn);
        }
        Uri fileUri = dstFilename != null ? Uri.parse(dstFilename) : null;
        File outputFile = null;
        if (fileUri != null) {
            outputFile = new File(fileUri.getPath());
        }

        if (outputFile != null) {
            AssetManager am = getResources().getAssets();
            try {
                // openFd throws an IOException for an asset it cannot open as a descriptor, which
                // lands in the catch below and removes the output file.
                AssetFileDescriptor afd = am.openFd(filePathString);
                copyAssetToFile(afd, outputFile);

                // Trigger media insert/update so that the system Gallery
                // refreshes
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        fileUri));
            } catch (IOException e) {
                // Problem copying
                e.printStackTrace();
                outputFile.delete();
            }
        }

        return fileUri;
    }

    /**
     * Looks up the media store image row whose DATA column equals the file's absolute path and
     * returns its content URI. When no row matches and the file exists, it inserts a row holding
     * just that path and returns the new URI; with no match and no file it returns null. The
     * cursor is closed on both branches.
     */
    private static Uri getMediaStoreUri(Context context, File targetFile) {
        String targetPath = targetFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[] {targetPath}, null);
        Uri contentUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // A row with id 42 gives EXTERNAL_CONTENT_URI followed by "/42".
            contentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else {
            if (targetFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, targetPath);
                contentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contentUri;
    }

    /**
     * @param path The storage path of the file.
     * @param baseName The base filename (e.g.
     *            {@code "Foo"} for a file named {@code "Foo.bar"}).
     * @param extension The file extension (e.g. {@code ".bar"}).
     * @return A file URI whose filename is unique in the directory, with an integer
     *         concatenated to the base filename if necessary (e.g. {@code "Foo1.bar"}).
     */
    private static String makeUniqueFilePath(String path, String baseName,
                                             String extension) {
        String outputBaseName = baseName;
        int fileCount = 0;
        File f;
        String dstFileName = outputBaseName + extension;

        f = new File(path, dstFileName);
        boolean fileExists = f.exists();
        // Tries the bare name first, then appends 1, 2, and so on. With wallpaper.jpg and
        // wallpaper1.jpg present, the loop stops at wallpaper2.jpg.
        while (fileExists) {
            fileCount++;
            dstFileName = outputBaseName + fileCount + extension;
            f = new File(path, dstFileName);
            fileExists = f.exists();
        }
        return "file://" + path + File.separator + dstFileName;
    }

    /**
     * Shared entry point for the options menu and context menu wallpaper actions. If the
     * permission is already held it applies the wallpaper at once; otherwise the result arrives
     * later in onRequestPermissionsResult.
     */
    private void checkPermissionThenSetWallpaper() {
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog comes first and the request is
            // made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons call this listener, so Cancel reaches this
                                // check and does nothing.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Photogallery_1594899984_8cb7aeaee7_Content.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            storagePermissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        storagePermissionRequestCode);
            }
        } else {
            // we already have permission
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * instantiateItem hands back the fragment the adapter already holds for the position, or
     * creates one, and records it in fragmentRefs. The range check lets onPageScrolled pass
     * position + 1 on the last page without effect.
     */
    private void updateFragmentCaptions(int position, final boolean makeVisible, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(makeVisible, animate);
            }
        }
    }

    /**
     * Streams the descriptor's contents into dstFile in 8 KB chunks. Errors are printed and
     * rethrown so that prepareWallpaperFile can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dstFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            final int BUFFER_SIZE = 8192;
            int len;
            byte[] buffer = new byte[BUFFER_SIZE];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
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

    /**
     * OK and Cancel share one listener, so the listener must tell them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files folder under the current time in milliseconds
     * plus the asset's extension, e.g. 12345.jpg. It then wraps the copy in a FileProvider URI
     * with the authority package name + ".provider" and returns a send intent for it. Returns null
     * when sharing is off, the path is empty or any exception occurs during the copy or the URI
     * lookup.
     */
    private Intent createShareIntent(int position) {
        if (!shareEnabled) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String filePathString = getPhotoPath(position);
        if ("".equals(filePathString)) {
            return null;
        }

        // The extension keeps its dot, so "gallery_9/a.png" gives a temp name ending in ".png".
        String fileExtn = filePathString.substring(filePathString.lastIndexOf("."));
        String tempFile = System.currentTimeMillis() + fileExtn;

        File outputFile = new File(getFilesDir(), tempFile);
        //copy file to internal dir
        try {
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;

            try (InputStream is = getAssets().open(filePathString);
                    FileOutputStream fos = new FileOutputStream(outputFile)) {
                // The copy ends when read returns 0 or -1.
                while ((length = is.read(buffer, 0, BUFFER_SIZE)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }

            // pass uri of the saved file
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".provider", outputFile);

            // Lets the app picked in the chooser read the provider URI without holding storage
            // permission itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            return shareIntent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null share intent gives a null chooser, so every caller checks the result before
     * startActivity.
     */
    private Intent createShareChooser(int position) {
        if (!shareEnabled) {
            return null;
        }
        Intent shareIntent = createShareIntent(position);
        Intent shareChooser = null;
        if (shareIntent != null) {
            shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareChooser;
    }

    /**
     * Loads the filename array on each call and returns an empty string for a position out of
     * range or an empty entry; every caller treats that as nothing to do. Position 0 with entry
     * "a.jpg" gives "Photogallery_1594899984_8cb7aeaee7/gallery_9/a.jpg".
     */
    private String getPhotoPath(int position) {
        String[] filenames = getResources().getStringArray(
                R.array.Photogallery_1594899984_8cb7aeaee7_photo_files);
        if (position >= 0 && position < filenames.length) {
            if (!"".equals(filenames[position])) {
                return "Photogallery_1594899984_8cb7aeaee7" + "/gallery_9/" + filenames[position];
            }
        }
        return "";
    }

    /**
     * Picks the route: below Gingerbread, unless WallpaperHelper.useSetAsChooser() is true, the
     * asset is streamed straight to WallpaperManager; every other case goes through the chooser in
     * setAsWallpaperViaIntent.
     */
    private void applyWallpaper(final int position) {
        if (!wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
            String filePathString = getPhotoPath(position);
            if ("".equals(filePathString)) {
                return;
            }
            try {
                // Set before setStream so that the WALLPAPER_CHANGED broadcast that call causes
                // finds it true and shows the success toast.
                wallpaperSetPending = true;
                InputStream inputStream = getResources().getAssets().open(filePathString);
                try {
                    WallpaperManager.getInstance(Photogallery_1594899984_8cb7aeaee7_Content.this)
                            .setStream(inputStream);
                } finally {
                    // Closed in finally so the asset stream is released even when setStream
                    // throws.
                    inputStream.close();
                }
                // The returned title is discarded.
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                wallpaperSetPending = false;
                Toast.makeText(Photogallery_1594899984_8cb7aeaee7_Content.this,
                        R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            setAsWallpaperViaIntent(position);
        }
    }

    /**
     * Copies the asset to the public folder, resolves its media store URI and opens a "set as"
     * chooser on it with ACTION_ATTACH_DATA. If no activity can handle that, it opens
     * WallpaperHelper's fallback when there is one, and otherwise streams the asset to
     * WallpaperManager directly. Nothing happens when no media store URI is found.
     */
    private void setAsWallpaperViaIntent(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        String filePathString = getPhotoPath(position);
        if ("".equals(filePathString)){
            return;
        }
        // wallpaperEnabled is true here because of the early return, so the copy is named
        // "wallpaper" plus a counter.
        Uri wallpaperUri = prepareWallpaperFile(position, wallpaperEnabled);
        Uri mediaStoreUri = getMediaStoreUri(this, new File(wallpaperUri.getPath()));
        if (mediaStoreUri != null){
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(mediaStoreUri, "image/*");
            // The MIME type is also sent as a "mimeType" extra, alongside the intent's type.
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final String chooserTitle = getString(R.string.set_as_chooser_title);
            Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
            // The chooser is started as a new task.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();

            try{
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e){
                if (WallpaperHelper.hasFallback()){
                    WallpaperHelper.openFallback(this);
                    return;
                }

                // No Activity found to set the wallpaper
                // Try the direct API route instead
                try {
                    if ("".equals(filePathString)) {
                        return;
                    }
                    // As in applyWallpaper, the flag goes up before setStream so that the receiver
                    // shows the success toast.
                    wallpaperSetPending = true;
                    InputStream inputStream = getResources().getAssets().open(filePathString);
                    try {
                        WallpaperManager.getInstance(Photogallery_1594899984_8cb7aeaee7_Content.this)
                                .setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException ex) {
                    wallpaperSetPending = false;
                    Toast.makeText(Photogallery_1594899984_8cb7aeaee7_Content.this,
                            R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                } catch (NullPointerException ex) {
                    // give up silently
                }
            }
        }
    }

    /**
     * Receives ACTION_WALLPAPER_CHANGED for as long as the activity is registered, from onCreate
     * to onDestroy.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Photogallery_1594899984_8cb7aeaee7_Content.this.wallpaperSetPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Applies the current caption state to page position and the page after it, without animation.
     * A position + 1 past the end is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         updateFragmentCaptions(position, captionsVisible, false);
         updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
         // Each newly selected page starts with the pager's currentPhotoView cleared; only that
         // page's captions are refreshed here.
         viewPager.currentPhotoView = null;
         updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Photogallery_1594899984_8cb7aeaee7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Each page is a PhotoViewerFragment for one asset. Besides the paging itself, it keeps weak
     * references to the live fragments so that the caption toggle can reach pages other than the
     * current one.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // Weak references to the instantiated fragments, keyed by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The filename array sets the page count. getItem indexes the title and caption arrays
            // by the same position, so they need at least as many entries.
            return getResources().getStringArray(R.array.Photogallery_1594899984_8cb7aeaee7_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] filenames = resources.getStringArray(R.array.Photogallery_1594899984_8cb7aeaee7_photo_files);
                String[] titles = resources.getStringArray(R.array.Photogallery_1594899984_8cb7aeaee7_photo_titles);
                String[] captions = resources.getStringArray(R.array.Photogallery_1594899984_8cb7aeaee7_photo_captions);
                if (filenames != null && titles != null && captions != null) {
                    // New fragments take the current captionsVisible, so pages created after a
                    // toggle already match it. Unlike getPhotoPath, an empty filename here still
                    // produces a folder-only path.
                    return PhotoViewerFragment.newInstance(
                              "Photogallery_1594899984_8cb7aeaee7" + "/gallery_9/" + filenames[position],
                            titles[position], captions[position], captionsVisible, imageCache);
                }
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held for the position or builds one through
            // getItem; the weak reference is refreshed either way.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)o;
                WeakReference<Fragment> fragmentRef;
                fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    // The old reference is cleared before it is replaced, so a stale fragment for
                    // this position is no longer reachable from the map.
                    fragmentRef.clear();
                }
                fragmentRef = new WeakReference<>(fragment);
                fragmentRefs.put(position, fragmentRef);
            }

            return o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared but its key stays in the map, so the caption loop in
            // onOptionsItemSelected gets null from it and skips that page.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef;
            fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int position = viewPager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed with no action, and any other group goes to the superclass.
        switch (menuItem.getGroupId()) {
            case 1:
                 if (wallpaperEnabled) {
                     checkPermissionThenSetWallpaper();
                 }
                 break;
            case 3:
                 if (shareEnabled) {
                     Intent shareChooserIntent = createShareChooser(position);
                     if (shareChooserIntent != null) {
                         startActivity(shareChooserIntent);
                     }
                 }
                 break;
            case 2:
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1594899984_8cb7aeaee7_activity_title);
        // Saved state wins over captionsEnabled, and a bundle without the key gives true.
        captionsVisible = savedInstanceState != null
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsEnabled;
        imageCache = ImageCache.getInstance(this);
        IntentFilter actFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        this.registerReceiver(wallpaperChangeReceiver, actFilter);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // 16 dp converted to pixels for the gap between pages, e.g. 32 px at a density of 2.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        if (restorePositionFromIntent && getIntent().getExtras() != null) {
            // An index of -1, the default when the extra is absent, leaves the pager on its first
            // page.
            int index = getIntent().getExtras().getInt("index_position", -1);
            if (index != -1) {
                // open at the requested photo
                viewPager.setCurrentItem(index, /* smoothScroll = */ false);
            }
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The ad goes into the layout's contentAdLayout container; onDelayedAdLoad repeats the
        // same call.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled){
            // Group ids 1 and 3 are the values onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled){
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items for disabled features are removed from the inflated menu rather than hidden.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled){
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code instead of inflated, always shown as an action with
            // the share icon.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // The current page's captions animate to the new state. The loop then updates
                // every other page that still has a live weak reference, without animation, and
                // pages built later get the value through getItem.
                captionsVisible = !captionsVisible;
                {
                    int currentFragmentIndex = viewPager.getCurrentItem();
                    updateFragmentCaptions(currentFragmentIndex, captionsVisible, true);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        PhotoViewerFragment fragment = null;
                        WeakReference<Fragment> fragmentRef;
                        fragmentRef = adapter.fragmentRefs.get(i);
                        if (fragmentRef != null) {
                            fragment = (PhotoViewerFragment) fragmentRef.get();
                        }

                        if (i != currentFragmentIndex && fragment != null) {
                            fragment.setCaptionsVisible(captionsVisible, /* animate = */ false);
                        }
                    }
                }
                return true;
            case R.id.share:
                // A null chooser, when sharing is off or the copy failed, makes the item a no-op
                // that is still consumed.
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null)
                    startActivity(shareChooser);
                return true;
            case R.id.set_as_wallpaper:
                checkPermissionThenSetWallpaper();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before super restores the fragments, so they see the saved value; onCreate has
            // already read the same key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back under the same key in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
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

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned style for its pinned twin and returns any other style unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.photo_main);
    }
}
