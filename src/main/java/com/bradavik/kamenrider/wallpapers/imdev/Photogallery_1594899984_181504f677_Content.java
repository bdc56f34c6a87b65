/*
 * Shows a swipeable gallery of photos bundled as app assets, with the file names, titles and
 * captions read from parallel string-array resources. Each page is a PhotoViewerFragment, and all
 * of them share one ImageCache. The options menu and context menu let the user toggle captions,
 * share the current photo or set it as wallpaper. Wallpaper setting first asks for external
 * storage write permission. It then either copies the asset into the public Pictures folder,
 * registers it with MediaStore and opens an ATTACH_DATA chooser, or streams the asset straight
 * into WallpaperManager. Caption state lives in captionsVisible, survives recreation under
 * "CaptionState" and reaches live pages through weak references held by the adapter.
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

public class Photogallery_1594899984_181504f677_Content extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult sets the wallpaper
     * only when a result arrives with this code.
     */
    private static final int REQUEST_WRITE_PERMISSION = 2;

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver =
        new AndromoActivity.ParentActivityResolver();

    /**
     * Both the adapter and the pager are assigned in onCreate, and the page listener, menu
     * handlers and permission callback all read them, so none of those may run before onCreate.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedIndex = -1;

    // When launched we can be asked to display a particular index. If this flag is set
    // and launched with an index we will move the viewPager there.
    
    private boolean restoreIndexFromExtras = true;
    /**
     * Written just before a permission request so the anonymous dialog listener in
     * checkPermissionAndSetWallpaper can read the code when the user confirms.
     */
    private int permissionRequestCode;


    // Set these flags to false to disable the features.
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /**
     * When false, no share entry is added to either menu, and createShareIntent and
     * createShareChooser both return null.
     */
    private boolean shareEnabled = true;
    /**
     * When false, the captions item is removed from the options menu; it is also the starting
     * value of captionsVisible when there is no saved state.
     */
    private boolean captionsEnabled = true;

    // Broadcast receiver to check that wallpaper has been set:
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    // Flag for waiting for the broadcast that says wallpaper image has been set:
    private boolean wallpaperJustSet = false;
    // Whether the photo captions are currently shown:
    private boolean captionsVisible = captionsEnabled;

    // Passed to every photo fragment
    private ImageCache imageCache = null;

    /**
     * Runs on every ACTION_WALLPAPER_CHANGED broadcast, but shows the success toast only while
     * wallpaperJustSet is true, so wallpaper changes made elsewhere stay silent; resetting the
     * flag stops a later broadcast from repeating the toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperJustSet) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperJustSet = false;
            }
        }
    }

// View overrides:
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag the pages at position and position + 1 are both on screen, so both get the
     * current caption state; setFragmentCaptions ignores position + 1 when it is past the last
     * page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        setFragmentCaptions(position, captionsVisible, false);
        setFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Drops the pager's currentPhotoView reference on each page change, then applies the
        // caption state to the newly selected page.
        viewPager.currentPhotoView = null;
        setFragmentCaptions(position, captionsVisible, false);
    }

    /**
     * Fragments are created lazily through getItem and may be destroyed when off screen.
     * fragmentRefs lets the activity reach live pages by position without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // stores the mapping between position and their fragment references
        Map<Integer, WeakReference<Fragment>> fragmentRefs =
                new HashMap<Integer, WeakReference<Fragment>>();

        //Constructor
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position,
                final Object object) {
            super.destroyItem(container, position, object);
            // The map entry is kept and only its referent is cleared, so a later lookup for this
            // position finds a reference whose get() returns null.
            final WeakReference<Fragment> weakReference = fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // Read from resources on each call; getItem indexes the titles and captions arrays
            // with the same position, so they need at least as many entries as this files array.
            return getResources().getStringArray(R.array
                    .Photogallery_1594899984_181504f677_photo_files).length;
            
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources == null)
                return null;
            String[] photos = resources.getStringArray(R.array
                .Photogallery_1594899984_181504f677_photo_files);
            String[] titles = resources.getStringArray(R.array
                .Photogallery_1594899984_181504f677_photo_titles);
            String[] captions = resources.getStringArray(R.array
                .Photogallery_1594899984_181504f677_photo_captions);
            if (photos == null || titles == null || captions == null)
                return null;
            // The folder prefix must match the one in getPhotoPath, because sharing and wallpaper
            // code locate the asset through that method rather than through the fragment.
            return PhotoViewerFragment.newInstance("Photogallery_1594899984_181504f677/gallery_8/" 
                    + photos[position], titles[position], captions[position], captionsVisible,
                    imageCache);
        }

        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            // Returns the fragment already attached for this position or builds one through
            // getItem; the cast relies on getItem only ever producing PhotoViewerFragment.
            final Object object = super.instantiateItem(container, position);
            if (object != null) {
                final PhotoViewerFragment photoViewFragment = (PhotoViewerFragment) object;

                // release weak ref if it exists and recreate new weak references for new items
                final WeakReference<Fragment> existingFragment = fragmentRefs.get(position);
                if (existingFragment != null) {
                    existingFragment.clear();
                }

                // put new frag together with it's assigned position
                fragmentRefs.put(position, new WeakReference<Fragment>(photoViewFragment));
            }
            return object;
        }
    }

        /**
         * Called when the Activity is created
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // captionsVisible and imageCache must be set before setAdapter, because getItem hands
            // both to every new fragment; doing it later would build the first pages with stale
            // values.
            super.onCreate(savedInstanceState);

            setToolbarTitle(R.string.Photogallery_1594899984_181504f677_activity_title);

            // Falls back to true when the saved bundle lacks the key.
            if (savedInstanceState != null) {
                captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
            } else {
                captionsVisible = captionsEnabled;
            }
            imageCache = ImageCache.getInstance(this);

            // Register for the wallpaper set broadcast:
            IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
            // Paired with unregisterReceiver in onDestroy; without that the receiver would outlive
            // the activity.
            registerReceiver(wallpaperReceiver, filter);

            // Set up the pager
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

            viewPager = findViewById(R.id.pager);
            // Converts a 16dp gap between pages into pixels for the current screen density, for
            // example 32 px at density 2.0, truncated by the int cast.
            viewPager.setPageMargin((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics()));
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);

            // A caller may pass "index_position" to open a particular photo; -1 or a missing extra
            // leaves the pager on its first page, and the jump is made without animation.
            if (restoreIndexFromExtras) {
                Bundle args = getIntent().getExtras();
                int indexToFind = -1;
                if (args != null)
                    indexToFind = args.getInt("index_position", -1);
                if (indexToFind != -1)
                    viewPager.setCurrentItem(indexToFind, false);
            }

            // Ad load
            final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
            // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
            AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Photogallery_1594899984_181504f677_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Photo";
        }

        @Override
        protected int getDetailOverridesResId() {
            // Swaps the two unpinned detail styles for their pinned counterparts and passes any
            // other style through unchanged.
            int overrides = super.getDetailOverridesResId();
            if (overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
                return R.style.DetailOverrides_PinnedWithBackgroundImage;
            }
            if (overrides == R.style.DetailOverrides_UnpinnedNoImage) {
                return R.style.DetailOverrides_PinnedNoImage;
            }
            return overrides;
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
            return parentResolver.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions apply to the page showing at the time the item is chosen, not to the page that
        // was long-pressed.
        int index = viewPager.getCurrentItem();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatch is by group id, matching the groups added in onCreateContextMenu: 1 sets
        // wallpaper, 3 shares, and 2 is consumed with no action.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    checkPermissionAndSetWallpaper();
                }
                return true;
            case 2:
                // Disabled.
                return true;
            case 3:
                if (shareEnabled) {
                    Intent intent = createShareChooser(index);
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Both entries use item id 0, so only the group id (1 or 3) tells them apart in
        // onContextItemSelected.
        if (wallpaperEnabled)
            menu.add(1, 0, 0,
                    R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(3, 0, 0,
                    R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Items for disabled features are removed from the inflated menu. Share is added in code
        // with R.id.share, so onOptionsItemSelected handles it like an inflated item and it always
        // shows as a toolbar icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareOption = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call made in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int index;
        int itemId = item.getItemId();
        if (itemId == R.id.set_as_wallpaper) {
            checkPermissionAndSetWallpaper();
            return true;
        } else if (itemId == R.id.captions) {
            // The current page is updated with recursive set to true. The loop then updates the
            // other live pages with false, using only existing weak references so no fragment is
            // created. Pages not alive now pick up captionsVisible from getItem when they are
            // rebuilt.
            captionsVisible = !captionsVisible;
            index = viewPager.getCurrentItem();
            setFragmentCaptions(index, captionsVisible, true);
            // Make sure all other fragments are updated too.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment cachedFragment = null;
                WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                if (reference != null)
                    cachedFragment = reference.get();
                PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                // The current page was already updated above with recursive set to true, so it is
                // skipped here.
                if (i == index) continue;
                if (fragment != null)
                    fragment.setCaptionsVisible(captionsVisible, false);
            }
            return true;
        } else if (itemId == R.id.share) {
            Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
            if (shareChooser != null)
                startActivity(shareChooser);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handle the permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The wallpaper is set from whichever page is current when the result arrives; an empty
        // grantResults array (a cancelled request) or a denial does nothing.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromAsset(viewPager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key as onCreate with the same default of true, before the superclass
        // restores the rest of the state.
        if (savedInstanceState != null) {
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
            // Saved under the key that onCreate and onRestoreInstanceState read back.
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    private Uri saveToPictures(int index, boolean asWallpaper) {
        String photoFilename = getPhotoPath(index);
        if (photoFilename == "")
            return null;
        File savedPhotoFile = null;
        Uri parsedPhotoUri = Uri.parse(photoFilename);
        if (parsedPhotoUri != null) {
            String filename =
                    parsedPhotoUri.getLastPathSegment();
            String filenameBase = filename;
            // The extension keeps its dot, so "sky.png" gives ".png".
            String fileExtension = filename.substring(filename.lastIndexOf("."));

            // asWallpaper renames the copy but keeps the extension. For example, "sky.png" is
            // saved as "wallpaper.png", or "wallpaper1.png" if that name is taken. Without
            // asWallpaper the original name is kept.
            if (asWallpaper) {
                if (filename == null || "".equals(filename)) {
                    filenameBase = "wallpaper";
                    fileExtension = ".jpg";
                } else {
                    filenameBase = "wallpaper";
                    fileExtension = filename.substring(filename.lastIndexOf("."));
                }
            } else {
                if (filename == null || "".equals(filename)) {
                    filenameBase = "image";
                    fileExtension = ".jpg";
                }
            }
            File photoDirectory = null;
            // On API levels from FROYO the platform's public Pictures directory is used; on older
            // ones the path is built from the storage root plus "Pictures". Both branches end in
            // the same subfolder name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                photoDirectory = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Kamen R Wallpaper Series");
            } else {
                photoDirectory = new File(Environment.getExternalStorageDirectory().toString()
                    + File.separator + "Pictures"
                    + File.separator + "Kamen R Wallpaper Series");
            }
            if (!photoDirectory.exists()) {
                // Creates any missing parent folders as well.
                photoDirectory.mkdirs();
            }

            // Generate a unique filename for saving.
            String photoDirectoryPath = photoDirectory.getAbsolutePath();
            String destinationFileUri = null;
            if (photoDirectoryPath != null) {
                destinationFileUri = uniqueFileUrl(
                        photoDirectoryPath, filenameBase, fileExtension);
            }
            Uri savedImageUri = null;
            if (destinationFileUri != null) {
                savedImageUri = Uri.parse(destinationFileUri);
                if (savedImageUri != null)
                    savedPhotoFile = new File(savedImageUri.getPath());
            }
            // Done setting up name and URL for saving file. Now try to write to it.

            if (savedPhotoFile != null) {
                /* Save to the publicly shared "Pictures" directory. */
                 try {
                    AssetFileDescriptor sourceFd =
                        getResources().getAssets().openFd(photoFilename);
                    copyAssetToFile(sourceFd, savedPhotoFile);
                    /*  Broadcast a notification to the media scanner so it picks up the new file
                        quickly. */
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(savedImageUri);
                    // Makes the new image visible to gallery apps without waiting for the next
                    // full scan.
                    this.sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                     e.printStackTrace();
                     savedPhotoFile.delete();
                 }
            }
            return savedImageUri;
        }
        return null;
        }

    /**
     * Find or insert a MediaStore entry for a file.
     *
     * @return A MediaStore URI for the image file.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        // Looks up an image row whose DATA column equals the file's absolute path. A match returns
        // EXTERNAL_CONTENT_URI with the row id appended, for example id 42 gives
        // ".../images/media/42". With no match a row is inserted only if the file exists;
        // otherwise the result is null. The finally block closes the cursor on every return path.
        String filePath = imageFile.getAbsolutePath();
        Cursor imageCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        try {
            if (imageCursor != null && imageCursor.moveToFirst()) {
                int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
                return uri;
            } else {
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            return null;
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }

    /**
     * Generates a file URL that does not point to an existing file.
     */
    private static String uniqueFileUrl(String directoryPath, String filenameBase,
            String filenameExtension) {
        String path = filenameBase + filenameExtension;
        File file = new File(directoryPath, path);
        int i = 0;

        while (file.exists()) {
            i++;
            path = filenameBase + i + filenameExtension;
            file = new File(directoryPath, path);
        }

        return "file://" + directoryPath + File.separator + path;
    }

    /**
     * Run-time request for write permission
     */
    private void checkPermissionAndSetWallpaper() {
        // Already granted goes straight to setWallpaperFromAsset. Otherwise the code requests the
        // permission, first showing a rationale dialog when the platform says one is due, and the
        // result comes back through onRequestPermissionsResult.
        permissionRequestCode = REQUEST_WRITE_PERMISSION;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We've already requested permission, and the user declined, but we can
                // ask again, with an explanation
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener; only OK issues the request,
                                // so Cancel simply closes the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(
                                            Photogallery_1594899984_181504f677_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                // permission was not granted already, we need to ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_PERMISSION);
            }
        } else {
            // permission was granted earlier
            setWallpaperFromAsset(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows or hides the captions of a photo fragment.
     *
     * @param fragmentIndex The index of the fragment in the ViewPager
     * @param show Whether the captions should be shown or not
     */
    private void setFragmentCaptions(int fragmentIndex, boolean show, boolean recursive) {
        // Indices outside the adapter's range are ignored. instantiateItem returns the fragment
        // already attached at the index or makes one through getItem.
        if (fragmentIndex >= 0 && fragmentIndex < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, fragmentIndex);
            if (fragment != null) {
                fragment.setCaptionsVisible(show, recursive);
            }
        }
    }

    /**
     * Utility method for saving the content of one stream to another.
     * @param sourceFd The source of the content to save.
     * @param destinationFile The file to save to.
     * @throws IOException If any errors occur, an IOException will be thrown
     */
    private static void copyAssetToFile(final AssetFileDescriptor sourceFd,
            final File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream destinationStream = null;
        try {
            // Copies in 8 KB chunks until read returns -1. Both streams are closed in finally,
            // input first; closing the buffered output also flushes its last chunk. Errors from
            // the copy or from closing are printed and rethrown to the caller.
            byte[] buffer = new byte[8192];
            int read;

            // First try to open a stream for input.
            inputStream = new BufferedInputStream(sourceFd.createInputStream());
            destinationStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            while ((read = inputStream.read(buffer)) != -1) {
                destinationStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (destinationStream != null)
                    destinationStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        // Both buttons use the same listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the photo asset into the app's private files directory under a time-based name, for
     * example 12345.jpg when currentTimeMillis returns 12345. It then exposes the copy through the
     * FileProvider authority package name plus ".provider" and grants read access to the receiving
     * app. Any failure in the copy or URI step returns null, so callers start nothing.
     */
    private Intent createShareIntent(int index) {
        if (!shareEnabled) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        // Attach a photo to the intent.
        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
            String extension = photoPath.substring(photoPath.lastIndexOf("."));
            String filename = System.currentTimeMillis() + extension;

            File file = new File(getFilesDir(), filename);
            try {
                byte[] buffer = new byte[1024];
                try (InputStream inputStream = getAssets().open(photoPath);
                        FileOutputStream outputStream = new FileOutputStream(file)) {
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", file);

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                return shareIntent;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; null from createShareIntent
     * passes through unchanged.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            final Intent shareIntent = createShareIntent(index);
            if (shareIntent == null)
                return null;
            return Intent.createChooser(shareIntent,
                    getResources().getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns the asset name for a photo.
     *
     */
    private String getPhotoPath(final int index) {
        // Returns an empty string for an index outside the files array or for an empty entry, and
        // callers test for that before opening assets. Entry "a.jpg" gives the gallery folder
        // prefix followed by "a.jpg".
        final String[] photoFilepaths = getResources().getStringArray(R.array
            .Photogallery_1594899984_181504f677_photo_files);
        String photoPath = "";
        if (index >= 0 && index < photoFilepaths.length) {
            if (!"".equals(photoFilepaths[index]))
                photoPath = "Photogallery_1594899984_181504f677/gallery_8/" + photoFilepaths[index];
        }
        return photoPath;
    }

    /**
     * Sets the selected photo as the wallpaper.
     *
     */
    private void setWallpaperFromAsset(int index) {
        if (!wallpaperEnabled)
            return;
        // From GINGERBREAD on, or when WallpaperHelper asks for it, the photo goes through the
        // "Set as" chooser; only the remaining case writes the asset stream straight into
        // WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                || WallpaperHelper.useSetAsChooser()) {
            launchSetAsWallpaper(index);
        } else {
            String photoFilename = getPhotoPath(index);
            if (photoFilename == "")
                return;
            try {
                // Raised before setStream so the wallpaper-changed broadcast that follows shows
                // the success toast; reset on failure so a later unrelated change shows nothing.
                wallpaperJustSet = true;
                InputStream istr = getResources().getAssets().open(photoFilename);
                try {
                    WallpaperManager.getInstance(this).setStream(istr);
                } finally {
                    istr.close();
                }
               getActivityTitleForAnalytics();
               } catch (IOException e) {
                wallpaperJustSet = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void launchSetAsWallpaper(int index) {
        if (!wallpaperEnabled)
            return;
        String photoFilename = getPhotoPath(index);
        if (photoFilename == "")
            return;
        // wallpaperEnabled is known to be true here, so the copy is saved under a "wallpaper" name
        // with the asset's extension.
        Uri savedImageUri = saveToPictures(index, wallpaperEnabled);
        File wallpaperFile = new File(savedImageUri.getPath());
        Uri wallpaperUri = findOrInsertMediaUri(this, wallpaperFile);
        if (wallpaperUri != null) {
            // This action string equals Intent.ACTION_ATTACH_DATA and lets other apps offer to use
            // the image, for example as wallpaper. The "mimeType" extra repeats the type for
            // receivers that read it from extras.
            Intent setWallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
            setWallpaperIntent.setDataAndType(wallpaperUri, "image/*");
            setWallpaperIntent.putExtra("mimeType", "image/*");
            setWallpaperIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent wallpaperIntentChooser =
                    Intent.createChooser(setWallpaperIntent,
                            getString(R.string.set_as_chooser_title));
            wallpaperIntentChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
                startActivity(wallpaperIntentChooser);
            } catch (ActivityNotFoundException e) {
                // With no app able to take the image, WallpaperHelper's fallback is opened when it
                // has one; otherwise the asset is streamed into WallpaperManager, with
                // wallpaperJustSet handled as in setWallpaperFromAsset.
                if (WallpaperHelper.hasFallback()) {
                    WallpaperHelper.openFallback(this);
                } else {
                    try {
                        // No activity can take the image, so set the wallpaper directly.
                        if (photoFilename != "") {
                            try {
                                wallpaperJustSet = true;
                                InputStream inputStream =
                                        getResources().getAssets().open(photoFilename);
                                try {
                                    WallpaperManager.getInstance(this).setStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                                getActivityTitleForAnalytics();
                            } catch (IOException e1) {
                                wallpaperJustSet = false;
                                Toast.makeText(
                                        this,
                                        R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException ex) {
                    }
                }
            }
        }
    }

}
