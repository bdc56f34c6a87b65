/*
 * Shows the photos bundled as assets in a RecyclerView grid, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes
 * square thumbnails from the display and builds GalleryAdapter, whose ThumbnailHolder sends taps
 * to onPhotoSelected and builds the context menu that onContextItemSelected dispatches on by group
 * id. Setting a wallpaper first checks write-storage permission, keeping the chosen index in
 * pendingPhotoIndex so onRequestPermissionsResult can resume it. setWallpaper then either streams
 * the asset to WallpaperManager or exports it to Pictures and opens a chooser. wallpaperSetPending
 * lets WallpaperChangeReceiver, registered in onCreate and unregistered in onDestroy, toast
 * success for direct sets only.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1594899981_27fc1e70b5 extends AndromoActivity implements PhotoClickListener {
    
    /**
     * Static so that the static nested ThumbnailHolder can read it when deciding which context
     * menu entries to add; it is computed once, when the class loads.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled(); 
    /**
     * Nothing in this class reassigns it, so the share entry and the context menu listener stay
     * on.
     */
    private static boolean shareEnabled = true;
    private static AndromoActivity.ParentActivityResolver parentResolver = null;
    
    /**
     * The value -1 means no theme has been read yet; onCreate replaces it with the stored theme
     * resource id.
     */
    int themeResId = -1;
    private int restoreIndex = -1;
    /**
     * True from the moment a direct WallpaperManager set starts until the WALLPAPER_CHANGED
     * broadcast arrives or the set fails. Only direct sets raise it, so the chooser path never
     * produces the success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * An inner receiver instance, created with the activity so it can read and clear this
     * activity's wallpaperSetPending.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    /**
     * Both are computed from the display in onCreate; thumbnailSize is in pixels, and columnCount
     * is the grid's span count.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    
    /**
     * The value 1 selects the grid with spacing; 0 and any other value select a plain vertical
     * list.
     */
    private int viewMode = 1;
    protected RecyclerView.LayoutManager layoutManager;
    GalleryAdapter photoAdapter;
    
    protected RecyclerView recyclerView;
    /**
     * Set to 2 before the permission dialog is shown, because the dialog's click listener reads it
     * and onRequestPermissionsResult only acts on code 2.
     */
    int permissionRequestCode;
    /**
     * Keeps the photo index across the asynchronous permission request, so the wallpaper can still
     * be set after the user answers.
     */
    private int pendingPhotoIndex;
    
    
    static {
        parentResolver = new AndromoActivity.ParentActivityResolver();
    }
    
    /**
     * Copies an asset to a directory in external storage.  If the file
     * already exists in the target location, a numeric suffix is added
     * to distinguish it.
     * 
     * @param photoIndex index of the photo in the gallery
     * @param isWallpaper whether the copy is named as a wallpaper
     * @return the file URI of the copy, or null if there is none
     */
    private Uri exportPhotoToPictures(int photoIndex, boolean isWallpaper) {
        
        // Stays null when the photo's array entry is blank, so callers get null in that case.
        Uri outputUri = null;
        File outputFile = null;
    
        String photoPath = getPhotoPath(photoIndex);
        if (photoPath != "") {
            Uri pathUri = Uri.parse(photoPath);
            
            if (pathUri != null) {
                // The last segment of the asset path is the bare file name, e.g.
                // "gallery_1/abc.png" gives "abc.png".
                String filename = pathUri.getLastPathSegment();
                // The extension keeps its dot: "abc.png" gives ".png", which is appended after the
                // name and any number suffix.
                String extension = filename.substring(filename.lastIndexOf("."));
                
                // Wallpaper copies are renamed "wallpaper" but keep the source extension, so
                // repeated exports become wallpaper.png, wallpaper1.png and so on.
                if (isWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                
                File outputDir = null;
                // From FROYO on, the system's public Pictures directory is used; older releases
                // build the same folder path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
                } else {
                    outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
                }
                
                // Creates the app folder and any missing parents on the first export.
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                
                String outputPath = outputDir.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = uniqueFileUri(outputPath, filename, extension);
                }
                
                if (outputPath != null) {
                    outputUri = Uri.parse(outputPath);
                    
                    if (outputUri != null) {
                        outputFile = new File(outputUri.getPath());
                    }
                }
                
                if (outputFile != null) {
                    try {
                         // The asset is opened through a file descriptor so copyStream can stream
                         // exactly its bytes; an asset that cannot be opened this way throws an
                         // IOException that is handled below.
                         AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoPath);
                         copyStream(assetFd, outputFile);
                        
                        // Asks the media scanner to index the new file so that it shows up in
                        // gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves a partial file, which is removed here.
                        outputFile.delete();
                    }
                }
            }
        }
        
        return outputUri;
    }
    
    /**
     * Gets the media store URI for a local image file, registering the
     * file with the media store if it is not there yet.
     * 
     * @param context context used to reach the content resolver
     * @param file the image file
     * @return the media store URI, or null if the file does not exist
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        
        Uri result = null;

        String filePath = file.getAbsolutePath();
        
        ContentResolver resolver = context.getContentResolver();
        // Looks up an existing media store row whose DATA column equals the file's absolute path,
        // fetching only its _ID.
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] { filePath }, null);
        
        // For an existing row, the URI is EXTERNAL_CONTENT_URI with the row id appended; id 42
        // gives that base URI followed by "/42".
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int fileId = cursor.getInt(idIndex);
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
        } else if (file.exists()) {
            ContentValues imageParams = new ContentValues();
            imageParams.put(MediaStore.Images.ImageColumns.DATA, filePath);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageParams);
        }
        
        // The cursor is closed on both the found and the not-found paths.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    
    private static String uniqueFileUri(String basePath, String name, String extension) {
        
        int num = 0;
        String filePath = name + extension;
        File file = new File(basePath, filePath);
        while (file.exists()) {
            filePath = name + (++num) + extension;
            file = new File(basePath, filePath);
        }
        
        return "file://" + basePath + File.separator + filePath;
    }
    
    /**
     * Copies the asset's bytes to outFile in 8 KB chunks. Any IOException is printed and rethrown
     * so the caller can delete the partial file, and both streams are closed in the finally block.
     */
    private static void copyStream( AssetFileDescriptor in, File outFile) throws IOException
    {
            InputStream source = null;
            OutputStream target = null;
            byte[] buf = null;
            int srcCount = 0;
            try {        
                    buf = new byte[8192];
                    // createInputStream reads only the range the descriptor covers inside the
                    // package, which is the single asset.
                    source = new BufferedInputStream(in.createInputStream());
                    target = new BufferedOutputStream( new FileOutputStream(outFile));
                    while ((srcCount = source.read(buf)) != -1) {
                            target.write(buf,0,srcCount);
                    }
            } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
            } finally {
                    try {
                            if (source != null) { source.close(); }
                            if (target != null) { target.close(); }
                    } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                    }
            }
    }
    
    /**
     * Maps a photo index to its asset path under the gallery folder, or to "" when that array
     * entry is blank. The index must be within the array, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private String getPhotoPath(int photoIndex) {
        String[] fileNames = getResources().getStringArray(R.array.Photogallery_1594899981_27fc1e70b5_photo_files);
        String path = "";
        if (!"".equals(fileNames[photoIndex])) {
            path = "Photogallery_1594899981_27fc1e70b5/gallery_1/" + fileNames[photoIndex];
        }
        return path;
    }
    
    /**
     * Below GINGERBREAD, unless WallpaperHelper asks for the chooser, the asset is streamed straight to
     * WallpaperManager. In every other case the chooser path is used. Does nothing when wallpapers
     * are disabled.
     */
    private void setWallpaper(int photoNum) {
        
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                if (!WallpaperHelper.useSetAsChooser()) {
                    String photoPath = getPhotoPath(photoNum);
                    if (photoPath != "") {
                        try {
                            // Raised before setStream so that the WALLPAPER_CHANGED broadcast
                            // caused by this set finds it true and shows the success toast.
                            wallpaperSetPending = true;
                            InputStream pictureStream = getResources().getAssets().open(photoPath);
                            try {
                                WallpaperManager.getInstance(this).setStream(pictureStream);
                            } finally {
                                pictureStream.close();
                            }
                            getActivityTitleForAnalytics();
                        } catch (IOException e) {
                            // Cleared on failure so that a later wallpaper change made elsewhere
                            // does not produce a success toast.
                            wallpaperSetPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    setAsWallpaperViaChooser(photoNum);
                } 
            } else {
                setAsWallpaperViaChooser(photoNum);
            }
        }
    }
    
    /**
     * Exports the photo to Pictures and offers it through an ACTION_ATTACH_DATA chooser. If no
     * activity handles that, WallpaperHelper.openFallback is tried next, and the asset is streamed
     * to WallpaperManager directly only as the last step.
     */
    private void setAsWallpaperViaChooser(int photoIndex) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(photoIndex);
            if (photoPath != "") {
                // wallpaperEnabled is true inside this branch, so the export is always named as a
                // wallpaper.
                Uri targetUri = exportPhotoToPictures(photoIndex, wallpaperEnabled);
                // Turns the exported file into a media store content URI, which is what other apps
                // receive in the chooser.
                Uri mediaUri = findOrInsertMediaUri(this, new File(targetUri.getPath()));
                
                if (mediaUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(mediaUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // The grant flags let the app the user picks open the media store URI.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    
                    Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // Reached only when no activity can handle the chooser; WallpaperHelper's
                        // fallback is tried before the direct WallpaperManager set.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    try {
                                        // As in setWallpaper, the flag is raised before the set so
                                        // the receiver can confirm it, and cleared again on
                                        // failure.
                                        wallpaperSetPending = true;
                                        InputStream pictureStream = getResources().getAssets().open(photoPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(pictureStream);
                                        } finally {
                                            pictureStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // no-op: doesn't need to be handled
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Loads the detail activity by class name and passes the tapped position as "index_position".
     * CLEAR_TOP brings an existing instance to the front instead of stacking another; if the class
     * cannot be found, the tap does nothing.
     */
    @Override
    public final void onPhotoSelected(final int index) {
        
        Class<?> photoDetailClass = null;
        
        String contentClassName = "com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899981_27fc1e70b5_Content";
        try {
            photoDetailClass = Class.forName(contentClassName);
            Intent intent = new Intent(this, photoDetailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * See AndromoActivity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string is used as the toolbar title in onCreate.
        return getString(R.string.Photogallery_1594899981_27fc1e70b5_activity_title);
    }
    
    /**
     * See AndromoActivity.
     */
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }
    
    /**
     * See AndromoActivity.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.bradavik.kamenrider.wallpapers.imdev.AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * See AndromoActivity.
     */
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * See AndromoActivity.
     */
    protected boolean isParentReachable() {
        // Asks the shared resolver, created in the static block, whether the parent is reachable
        // for the "material" key.
        return parentResolver.isReachable(this, "material");
    }
    
    /**
     * See AndromoActivity.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Handles tasks related to the back button. 
     */
    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
       
    }
    
    /**
     * Item ids are adapter positions and group ids are actions, both set in
     * ThumbnailHolder.onCreateContextMenu: group 1 sets a wallpaper, 3 shares and 2 does nothing.
     * Handled groups return true; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // getAdapterPosition yields -1 for a holder that is not bound to a position, and such
        // items are passed to the superclass.
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                case 1: 
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        pendingPhotoIndex = item.getItemId();
                        // Writing to external storage is needed because the chooser path exports
                        // the photo to the Pictures folder first.
                        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            // Shows an explanation first when the system says one is due, usually
                            // after an earlier denial; the request itself is only made if the user
                            // taps OK.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { 
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Photogallery_1594899981_27fc1e70b5.this,
                                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                                dialog.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create().show();
                                // The event is consumed now; the wallpaper is set later in
                                // onRequestPermissionsResult if the permission is granted.
                                return true;
                            } else {
                                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                return true;
                            }
                        } else {
                            // The permission is already held, so the wallpaper is set at once for
                            // the stored index.
                            setWallpaper(pendingPhotoIndex);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            
                            String photoPath = getPhotoPath(item.getItemId());
                            if (photoPath != "") {
                                // Shares through a content URI made of the provider authority and
                                // the asset path, because bundled assets have no file path that
                                // another app could read.
                                Uri pictureUri = Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + photoPath);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
                                // The send intent is wrapped in a chooser titled with the
                                // share_using string.
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }
                        
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     * 
     * @param menu The options menu in which you place your items.
     * 
     * @return You must return true for the menu to be displayed; if you
     *         return false it will not be shown.
     * 
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Listens for every wallpaper change while this activity exists; onDestroy unregisters the
        // receiver.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, wallpaperFilter);
        // -1 means the theme has not been read yet, so it is read here.
        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }
        
        setToolbarTitle(R.string.Photogallery_1594899981_27fc1e70b5_activity_title);
        
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Set the sizes
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display dm = wm.getDefaultDisplay();
            // Thumbnails are a third of the shorter side: 1080x1920 gives min(360, 640) = 360, and
            // 1920x1080 gives min(640, 360) = 360.
            thumbnailSize = Math.min(dm.getWidth()/3, dm.getHeight()/3);
            columnCount = dm.getWidth() / thumbnailSize;
            // Rounds the column count up when the width is not a whole multiple: for 1920 wide and
            // 360 pixels, integer division gives 5 but 5.33 exceeds that, so 6 columns are used.
            if (columnCount < (dm.getWidth() / (double) thumbnailSize)) {
                columnCount++;
            }
            // Recalculate size to fill evenly
            thumbnailSize = dm.getWidth() / columnCount;
            // Setup layout manager
            recyclerView.setHasFixedSize(true);
            switch (viewMode) {
                case 0 : {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1 : {
                    // The grid's span count is the rounded-up column count computed above.
                    layoutManager = new GridLayoutManager(this,columnCount); 
                    break;
                }
                default: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);
            // Set up adapter
            photoAdapter = new GalleryAdapter(this, thumbnailSize, this);
            if (viewMode == 1) { // grid view, so we need spacing 
                // Spacing is added only in grid mode, with 4.0F passed as the spacing value.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this,4.0F));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        // The ad is loaded into the contentAdLayout container of this layout.
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder);

    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate does, for ads that are loaded late.
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder);
    }

    /**
     * The Activity is being destroyed; the wallpaper receiver is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without this the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(wallpaperChangedReceiver);
    }
    
    /**
     * Handle selections from the options menu.
     * 
     * @param item The menu option selected.
     * 
     * @return Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The Activity is visible but not interactive. 
     * <p>
     * Lifecycle: (onResume =>) <b>onPause</b> => onStop
     */
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        
        switch (requestCode) {
            case 2: {
                // An empty result array means the request was interrupted, and nothing is set;
                // otherwise the wallpaper is set for the index stored before the request.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setWallpaper(pendingPhotoIndex);
                }
                break;
            }
            default: {
                // Request codes other than 2 are not handled here and go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    
    /**
     * The Activity is resumed and interactive.
     * <p>
     * Lifecycle: onStart => <b>onResume</b> => onPause
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The Activity is visible but not interactive.
     * <p>
     * Lifecycle: <b>onStart</b> => onResume
     */
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * The Activity is not visible (completely obscured).
     * <p>
     * Lifecycle: onPause => <b>onStop</b>
     */
    @Override
    public void onStop() {
        super.onStop();
    }
    

    @Override
    protected void setContentView() {
        
        // Supplies photo_index_main as this activity's layout.
        setContentView(R.layout.photo_index_main);
    }
    
    /**
     * Since RecyclerView doesn't come with its own adapter implementations,
     * we have to write our own.
     *
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {

        /**
         * The listener, size and cache are passed on to every holder and bind call.
         */
        private PhotoClickListener clickListener;
        private int thumbnailSize;
        private ImageCache imageCache = null;
        /**
         * Thumbnails come from this index array, while getPhotoPath reads the photo_files array.
         * An adapter position is used as an index into both, so the two arrays must list photos in
         * the same order.
         */
        int photoIndexArrayId = R.array.Photogallery_1594899981_27fc1e70b5_photo_index_files;
        Resources resources;
        String[] photoNames;
        private final LayoutInflater inflater;
        
        /**
         * Constructor for the adapter.
         *
         * @param context context used for resources and the image cache
         * @param thumbnailSize size of each thumbnail in pixels
         * @param listener receiver of thumbnail clicks
         */
        public GalleryAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {

            this.inflater = LayoutInflater.from(context);
            // Thumbnails are drawn from the shared ImageCache instance for this context.
            imageCache = ImageCache.getInstance(context);
            
            resources = context.getResources();
            photoNames = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            clickListener = listener;
        }
        
        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
         */
        @Override
        public final int getItemCount() {
            // There is one grid cell per entry in the thumbnail index array.
            return photoNames.length;
        }
        
        /**
         * Extremely simple ViewHolder pattern implementation for use in the RecyclerView.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;
            
            public ThumbnailHolder(View view, int size, PhotoClickListener listener) {

                super (view);
                clickListener = listener;
                view.setOnClickListener(this);
                // With both features off no context menu is attached, so a long press does
                // nothing.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail to a size x size square, matching the column width
                    // computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            /* (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public final void onClick(final View v) {

                if (clickListener != null) {
                    // The current adapter position is passed as the photo index; it can be -1
                    // while the holder is being unbound.
                    int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }
            
            /* (non-Javadoc)
             * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                
                // The position becomes the menu item id and the group id carries the action, which
                // is how onContextItemSelected knows which photo and which action were chosen.
                int id = getAdapterPosition(); // get item id for the RecyclerView item position
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                
                if (wallpaperEnabled) {
                    menu.add(1, id, 0, R.string.photo_context_menu_wallpaper);
                }
                
                if (shareEnabled) {
                    menu.add(3, id, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Inflates a grid entry and wraps it in a thumbnail holder.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            
            // The parent is passed only so the layout parameters resolve; false keeps the
            // RecyclerView in charge of attaching the view.
            View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false); // attach for layout params, but don't attach to parent here
            return new ThumbnailHolder(root, thumbnailSize, clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // Every holder comes from onCreateViewHolder, so the cast to ThumbnailHolder holds.
            ThumbnailHolder thumbHolder = (ThumbnailHolder) viewHolder;
            
            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                String fileName = "Photogallery_1594899981_27fc1e70b5/gallery_1/" + photoNames[position];
                ImageLoadTask loadTask = new ImageLoadTask(thumbHolder.thumbnail, fileName);
                
                // The tag records which file a recycled view is waiting for, and it is cleared
                // once a cached drawable is shown directly.
                thumbHolder.thumbnail.setTag(fileName);
                // When the cache already holds the drawable it is shown at once; when it returns
                // null, the image is left to loadTask, which was handed to the cache, and the tag
                // stays set.
                BitmapDrawable cachedDrawable = imageCache.getDrawable(fileName, loadTask);
                if (cachedDrawable != null) {
                    thumbHolder.thumbnail.setImageDrawable(cachedDrawable);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }
    }
    
    /**
     * BroadcastReceiver instance that handles events occurring when 
     * the wallpaper is changed within the application.
     *
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The broadcast arrives for any wallpaper change, so the toast is shown only when this
            // activity started a direct set, and the flag is cleared so it is shown only once.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
