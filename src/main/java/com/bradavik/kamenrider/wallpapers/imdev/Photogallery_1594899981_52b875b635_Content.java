/*
 * Runs a full-screen, swipeable photo viewer. A ViewPager shows one PhotoViewerFragment for each
 * entry in the photo_files string array, loading it from an asset path under the gallery_0 folder
 * together with the matching title and caption. The options and context menus toggle captions,
 * share the current photo, or set it as wallpaper. Sharing copies the asset into app-private
 * storage and exposes it through a FileProvider URI. Setting a wallpaper first checks the
 * external-storage write permission, then either copies the asset into the public Pictures folder
 * and offers it through an ATTACH_DATA chooser, or streams the asset straight into
 * WallpaperManager; caption visibility is shared state that is saved across recreation, read when
 * fragments are built, and pushed to live fragments through the adapter's weak-reference cache.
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
 * Listens to its own pager so the captions of incoming pages follow captionsVisible while the user
 * swipes.
 */
public class Photogallery_1594899981_52b875b635_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Request code used by the rationale dialog's permission request; it is set to 2 before each
     * request so that case 2 of onRequestPermissionsResult resumes the wallpaper flow.
     */
    private int permissionRequestCode;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the page given by the launching intent's "index_position" extra.
     */
    private boolean restoreIndexFromIntent = true;
    /**
     * Wallpaper actions are offered only when the feature flag does not disable them; the flag is
     * checked when the menus are built and again inside each wallpaper method.
     */
    private boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
    private boolean canShare = true;
    private boolean captionsAllowed = true;
    /**
     * A single instance, so the same object that onCreate registers for WALLPAPER_CHANGED can be
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager write, so the receiver shows a toast only
     * for changes this screen started; it is cleared on failure or after the toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Caption state for the whole gallery: it starts as captionsAllowed, is replaced by the saved
     * "CaptionState" value on recreation, and is passed to every new page fragment.
     */
    private boolean captionsVisible = this.captionsAllowed;
    /**
     * Obtained in onCreate and handed to every fragment built by getItem.
     */
    private ImageCache imageCache = null;
    GalleryPagerAdapter pagerAdapter;
    /**
     * Static, so all instances share one resolver; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentActivityResolver parentActivityResolver = new ParentActivityResolver();
    PhotoViewPager viewPager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899981_52b875b635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and returns any other
     * style id unchanged; for example, UnpinnedNoImage becomes PinnedNoImage.
     */
    @Override
    protected int getDetailOverridesResId() {
        int theOverrideResID = super.getDetailOverridesResId();
        if (theOverrideResID == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return theOverrideResID == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : theOverrideResID;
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
        return parentActivityResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tells context items apart by group id, matching the ids added in onCreateContextMenu: group
     * 1 sets the wallpaper and group 3 shares. Group 2 is consumed without any action, and every
     * other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = this.viewPager.getCurrentItem();
        // If the pager reports no current page, the item is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.canSetWallpaper) {
                    setWallpaperWithPermission();
                    break;
                }
                break;
            case 2:
                break;
            case 3:
                if (this.canShare) {
                    // createShareChooser returns null when sharing is off or the copy fails; in
                    // that case nothing starts, but the item still counts as handled.
                    Intent intent = createShareChooser(index);
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1594899981_52b875b635_activity_title);
        // A restored caption state takes precedence over the default, and a missing key falls back
        // to true.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsAllowed;
        this.imageCache = ImageCache.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // The receiver is registered before any wallpaper action can run, so the success toast can
        // fire; onDestroy unregisters it.
        registerReceiver(this.wallpaperChangeReceiver, intentFilter);
        this.pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        this.viewPager = findViewById(R.id.pager);
        // Converts 16 dp into pixels for the current screen density, so at density 2.0 the page
        // gap is 32 px.
        this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        if (this.restoreIndexFromIntent) {
            Bundle extras = getIntent().getExtras();
            // A value of -1 means no extra was given, and the pager stays on page 0;
            // setCurrentItem with false jumps to the page without animation.
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                this.viewPager.setCurrentItem(index, false);
            }
        }
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The group ids 1 and 3 added here must match the cases in onCreateContextMenu's
        // counterpart, onContextItemSelected.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        // The captions and wallpaper items from the XML menu are removed when their features are
        // turned off.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!this.canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // The share item is added in code and pinned to the toolbar with a share icon; its id,
        // R.id.share, routes it to onOptionsItemSelected.
        if (this.canShare && (shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share)) != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggling captions animates only the current page; every other page switches instantly.
        // Pages with no live fragment in the weak cache are skipped, and they pick up the new
        // value from captionsVisible when getItem later builds them.
        if (id == R.id.captions) {
            this.captionsVisible = !this.captionsVisible;
            int currentViewerPosition = this.viewPager.getCurrentItem();
            // updatePageCaptions goes through instantiateItem, which returns the fragment already
            // shown at that position.
            updatePageCaptions(currentViewerPosition, this.captionsVisible, true);
            for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                WeakReference<Fragment> fragmentWeakRef = this.pagerAdapter.fragmentCache.get(i);
                PhotoViewerFragment pageFragment = (PhotoViewerFragment) (fragmentWeakRef != null ? fragmentWeakRef.get() : null);
                if (!(i == currentViewerPosition || pageFragment == null)) {
                    pageFragment.setCaptionsVisible(this.captionsVisible, false);
                }
            }
        } else if (id == R.id.set_as_wallpaper) {
            setWallpaperWithPermission();
        } else if (id == R.id.share) {
            Intent shareChooser = createShareChooser(this.viewPager.getCurrentItem());
            if (shareChooser != null)
                startActivity(shareChooser);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 belongs to the wallpaper permission. When it is granted, the current page
        // is set as wallpaper; a denial or an empty result does nothing, and other codes go to the
        // superclass.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperAt(this.viewPager.getCurrentItem());
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState and falls back to true when it is
            // absent.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
            // Stored under "CaptionState", the key that both onCreate and onRestoreInstanceState
            // read.
            outState.putBoolean("CaptionState", this.captionsVisible);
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

    /**
     * When write permission is already granted, the current page is set as wallpaper at once.
     * Otherwise, if the system asks for a rationale, a dialog explains the need and requests
     * permission only on OK; if not, permission is requested directly. The grant comes back
     * through onRequestPermissionsResult with code 2.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The same listener serves both buttons, so the BUTTON_POSITIVE check is what
                // makes Cancel do nothing.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the dialog's positive button
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1594899981_52b875b635_Content.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Photogallery_1594899981_52b875b635_Content.this.permissionRequestCode);
                        }
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        setWallpaperAt(this.viewPager.getCurrentItem());
    }

    /**
     * On GINGERBREAD or later, or whenever the helper asks for the chooser, the photo goes through
     * launchSetAsWallpaper. Only otherwise is the asset stream written directly to
     * WallpaperManager.
     */
    private void setWallpaperAt(int position) {
        if (this.canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
                launchSetAsWallpaper(position);
                return;
            }
            String resourcePath = getPhotoPath(position);
            if (resourcePath != "") {
                try {
                    // The flag is raised before writing, so the WALLPAPER_CHANGED broadcast that
                    // follows setStream produces the success toast.
                    this.wallpaperSetPending = true;
                    InputStream is = getResources().getAssets().open(resourcePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        // The asset stream is closed even when setStream throws.
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    // Clearing the flag on failure keeps a later, unrelated wallpaper change from
                    // showing the success toast.
                    this.wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the asset into the public Pictures folder, finds or creates a MediaStore row for that
     * file, and offers the resulting content URI to apps that handle ATTACH_DATA, the system "set
     * as" action, through a chooser.
     */
    private void launchSetAsWallpaper(int position) {
        if (this.canSetWallpaper) {
            String resourcePath = getPhotoPath(position);
            if (resourcePath != "") {
                Uri photoOnDisk = saveImageToPictures(position, this.canSetWallpaper);
                Uri contentUri = insertImageIntoMediaStore(this, new File(photoOnDisk.getPath()));
                // Without a content URI, no chooser is launched.
                if (contentUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants read and write access so the app chosen can open the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                            return;
                        }
                        try {
                            String fallbackPath = getPhotoPath(position);
                            if (fallbackPath != "") {
                                try {
                                    this.wallpaperSetPending = true;
                                    InputStream is = getResources().getAssets().open(fallbackPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    this.wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updates both the page being left and the next one, so the incoming page already shows
        // the right caption state while it slides in.
        updatePageCaptions(position, this.captionsVisible, false);
        updatePageCaptions(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // The pager's current photo view is cleared before the caption of the given position is updated.
        this.viewPager.currentPhotoView = null;
        updatePageCaptions(position, this.captionsVisible, false);
    }

    /**
     * Positions outside 0 to count-1 are ignored, so the position+1 that onPageScrolled passes on
     * the last page does nothing. instantiateItem returns the existing fragment or creates one,
     * and records it in fragmentCache.
     */
    private void updatePageCaptions(int position, boolean isVisible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment pageFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
            if (pageFragment != null) {
                pageFragment.setCaptionsVisible(isVisible, animate);
            }
        }
    }

    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a pending flag produces a toast, so wallpaper changes made elsewhere stay
            // silent; clearing the flag limits it to one toast per set.
            if (Photogallery_1594899981_52b875b635_Content.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Photogallery_1594899981_52b875b635_Content.this.wallpaperSetPending = false;
            }
        }
    }

    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to its live fragment, so the caption toggle can
         * reach pages without keeping destroyed fragments in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment contentFragment = (PhotoViewerFragment) object;
                // Any older reference for this position is cleared before it is replaced by the
                // fragment now returned.
                WeakReference<Fragment> fragmentRef = this.fragmentCache.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                this.fragmentCache.put(position, new WeakReference<>(contentFragment));
            }
            return object;
        }

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but its map entry stays, so a later lookup yields a
            // reference whose get returns null, and onOptionsItemSelected skips it.
            WeakReference<Fragment> fragmentRef = this.fragmentCache.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final Fragment getItem(int position) {
            // Builds each page from three arrays read at the same index; for example, position 2
            // uses files[2], titles[2] and captions[2]. The titles and captions arrays need at
            // least as many entries as photo_files, because getCount uses the length of
            // photo_files.
            Resources res = Photogallery_1594899981_52b875b635_Content.this.getResources();
            if (res == null) {
                return null;
            }
            String[] photoFilesArray = res.getStringArray(R.array.Photogallery_1594899981_52b875b635_photo_files);
            String[] photoTitlesArray = res.getStringArray(R.array.Photogallery_1594899981_52b875b635_photo_titles);
            String[] photoCaptionsArray = res.getStringArray(R.array.Photogallery_1594899981_52b875b635_photo_captions);
            if (photoFilesArray == null || photoTitlesArray == null || photoCaptionsArray == null) {
                return null;
            }
            return PhotoViewerFragment.newInstance("Photogallery_1594899981_52b875b635/gallery_0/" + photoFilesArray[position], photoTitlesArray[position], photoCaptionsArray[position], Photogallery_1594899981_52b875b635_Content.this.captionsVisible, Photogallery_1594899981_52b875b635_Content.this.imageCache);
        }

        @Override
        public final int getCount() {
            // The count is read from resources on every call and equals the number of photo_files
            // entries.
            return Photogallery_1594899981_52b875b635_Content.this.getResources().getStringArray(R.array.Photogallery_1594899981_52b875b635_photo_files).length;
        }
    }

    /**
     * Wraps the share intent in a chooser titled with share_using, or returns null when
     * buildShareIntent fails.
     */
    private Intent createShareChooser(int position) {
        if (this.canShare) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Copies the asset into getFilesDir under a name made from the current milliseconds plus the
     * original extension; for example, a path ending in ".png" copied at time 1000 becomes
     * "1000.png". It then exposes the copy through the FileProvider authority formed by the
     * package name plus ".provider". An exception during the copy or the URI lookup makes the
     * method return null.
     */
    private Intent buildShareIntent(int position) {
        if (this.canShare) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String path = getPhotoPath(position);
            if (path != "") {
                // The extension is the text from the last dot to the end of the path, dot
                // included.
                String extension = path.substring(path.lastIndexOf("."));
                File photoOnLocalStorage = new File(getFilesDir(), System.currentTimeMillis() + extension);
                try {
                    byte[] buff = new byte[1024];
                    try (InputStream is = getAssets().open(path);
                            FileOutputStream os = new FileOutputStream(photoOnLocalStorage)) {
                        while (true) {
                            int read = is.read(buff, 0, 1024);
                            // read returns -1 at end of stream, and the loop stops on any result
                            // of zero or less.
                            if (read <= 0) {
                                break;
                            }
                            os.write(buff, 0, read);
                        }
                    }
                    Uri photoUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoOnLocalStorage);
                    // Lets the receiving app read the FileProvider URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", photoUri);
                    return intent;
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Builds the asset path under the gallery folder; for example, position 0 with the entry
     * "a.jpg" gives "Photogallery_1594899981_52b875b635/gallery_0/a.jpg". It returns "" for an
     * out-of-range position or an empty entry, and callers treat "" as "nothing to do".
     */
    private String getPhotoPath(int position) {
        String[] photoFileArray = getResources().getStringArray(R.array.Photogallery_1594899981_52b875b635_photo_files);
        if (position >= 0 && position < photoFileArray.length && !"".equals(photoFileArray[position])) {
            return "Photogallery_1594899981_52b875b635/gallery_0/" + photoFileArray[position];
        }
        return "";
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        // Both buttons get the same listener, and the caller tells them apart by the which
        // argument.
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    private Uri saveImageToPictures(int position, boolean isWallpaper) {
        String resourcePath = getPhotoPath(position);
        File outputFile = null;
        if (resourcePath != "") {
            Uri photoUri = Uri.parse(resourcePath);
            if (photoUri != null) {
                String photoName = photoUri.getLastPathSegment();
                String fileExtension = photoName.substring(photoName.lastIndexOf("."));
                if (isWallpaper) {
                    // For wallpaper, an empty name falls back to the ".jpg" extension.
                    if (photoName == null || "".equals(photoName)) {
                        fileExtension = ".jpg";
                        photoName = "wallpaper";
                    } else {
                        fileExtension = photoName.substring(photoName.lastIndexOf("."));
                        photoName = "wallpaper";
                    }
                } else if (photoName == null || "".equals(photoName)) {
                    photoName = "image";
                    fileExtension = ".jpg";
                }
                // On FROYO and later, the folder sits in the public Pictures directory; older
                // versions build the same path from the external storage root.
                File picturesFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
                if (!picturesFolder.exists()) {
                    // mkdirs also creates any missing parent folders.
                    picturesFolder.mkdirs();
                }
                String photosPath = picturesFolder.getAbsolutePath();
                if (photosPath != null) {
                    photosPath = uniqueFilePath(photosPath, photoName, fileExtension);
                }
                Uri uriOnDisk = photosPath != null ? Uri.parse(photosPath) : null;
                if (uriOnDisk != null) {
                    outputFile = new File(uriOnDisk.getPath());
                }
                if (outputFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(resourcePath), outputFile);
                        // Asks the media scanner to index the new file so it appears in the device
                        // gallery.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uriOnDisk));
                    } catch (IOException e) {
                        e.printStackTrace();
                        outputFile.delete();
                    }
                }
                // The Uri is returned even if the copy failed, because the IOException is only
                // printed and a partial copy removed.
                return uriOnDisk;
            }
        }
        return null;
    }

    private static String uniqueFilePath(String path, String filename, String extension) {
        String baseName = filename;
        String fullName = baseName + extension;
        int count = 0;
        while (new File(path, fullName).exists()) {
            count++;
            fullName = baseName + count + extension;
        }
        return "file://" + path + File.separator + fullName;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, closing both streams in finally. Any
     * IOException is printed and rethrown, so saveImageToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buff = new byte[8192];
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while (true) {
                int len = in.read(buff);
                if (len == -1) {
                    break;
                }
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
                    // Closing the BufferedOutputStream also flushes its last partial buffer, so
                    // the file is complete only once this close has run.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Looks for a MediaStore row whose _data equals the file's absolute path and, if one exists,
     * builds its content URI from the _id; id 42, for example, gives EXTERNAL_CONTENT_URI/42. If
     * there is no row and the file is missing, it returns null; otherwise it inserts a row holding
     * only the path and returns the resolver's URI. The cursor is closed in finally on every
     * branch.
     */
    private static Uri insertImageIntoMediaStore(Context context, File imageFile) {
        String imagePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{imagePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int uriId = cursor.getInt(cursor.getColumnIndex("_id"));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(uriId));
            } else if (!imageFile.exists()) {
                return null;
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", imagePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
