/*
 * Shows a grid of photo thumbnails packed as app assets and lets the user open one, set it as
 * wallpaper, or share it. onCreate sizes square thumbnails from the display and connects a
 * RecyclerView to PhotoAdapter. Its view holders send taps to onPhotoSelected and build the
 * long-press menu, which onContextItemSelected routes by group id, with the item id carrying the
 * photo position. The wallpaper path checks storage permission, then either writes the asset
 * stream to WallpaperManager or copies it to public Pictures storage and offers a MediaStore URI
 * to a chooser. The wallpaperPending flag is shared between those writes and
 * WallpaperChangedReceiver, which is registered in onCreate and unregistered in onDestroy.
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

public class Photogallery_1594899984_8cb7aeaee7 extends AndromoActivity implements PhotoClickListener {

    /**
     * Static and fixed when the class loads, so the static nested view holder can read it when it
     * decides whether to attach a context menu and which items to add.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    private static AndromoActivity.ParentActivityResolver navigationHelper = new AndromoActivity.ParentActivityResolver();
    /**
     * themeResId stays -1 until onCreate reads it from preferences. permissionRequestCode is set
     * to 2 before a permission request, and onRequestPermissionsResult matches that value.
     */
    int themeResId = -1, permissionRequestCode;
    /**
     * selectedPosition keeps the tapped photo's position across the asynchronous permission
     * request, so the wallpaper can be set once the result arrives.
     */
    private int selectedPosition, savedIndex = -1;
    /**
     * Set to true just before a wallpaper write and cleared on failure or when the receiver sees
     * the change. A system wallpaper change made elsewhere therefore produces no toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    //Needed to ensure items are square
    private int thumbnailSize = 0, spanCount = 0, layoutMode = 1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    PhotoAdapter adapter;

    /**
     * Copies the file from the APKs assets to a publicly accessible ExtStorage location
     *
     * @param position         position of the photo
     * @param isWallpaperRequest true to return the file for a Set as Wallpaper request, false for a normal file request
     * @return the URI to the newly created file
     */
    private Uri prepareWallpaperFile(int position, boolean isWallpaperRequest) {

        // getPhotoPath returns an asset-relative path, or an empty string for a blank array entry,
        // and in that case this method returns null.
        String assetFilePath = getPhotoPath(position);
        Uri assetFileURI = null;

        if (assetFilePath != "") {
            assetFileURI = Uri.parse(assetFilePath);
            if (assetFileURI != null) {
                // The extension keeps its dot and starts at the last dot. For example,
                // "cat.big.png" gives ".png".
                String fileName = assetFileURI.getLastPathSegment();
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                // For wallpaper requests only the base name is replaced, giving "wallpaper.png".
                // uniqueFileUrl then numbers repeats, giving wallpaper1.png, wallpaper2.png and so
                // on.
                if (isWallpaperRequest) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }
                File fileDir;
                // Uses the public Pictures directory on API 8 and above. Older releases have no
                // such call, so the same location is built by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
                } else {
                    fileDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
                }
                // Creates the folder tree so that the FileOutputStream in copyAsset has a parent
                // directory to write into.
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                String fileDirPath = fileDir.getAbsolutePath();
                if (fileDirPath != null) {
                    fileDirPath = uniqueFileUrl(fileDirPath, fileName, fileExt);
                }
                Uri copyPath = null;
                if (fileDirPath != null) {
                    copyPath = Uri.parse(fileDirPath);
                }
                File destFile = null;
                if (copyPath != null) {
                    // getPath drops the file scheme, which turns the URL back into a filesystem
                    // path for File.
                    destFile = new File(copyPath.getPath());
                }
                if (destFile != null) {
                    try {
                        // Opens the asset through a file descriptor. If the asset cannot be opened
                        // that way, IOException is thrown and the catch below removes any partial
                        // copy.
                        copyAsset(getResources().getAssets().openFd(assetFilePath), destFile);
                        // Asks the media scanner to index the new file so it shows up in
                        // MediaStore. findMediaUri also inserts the row itself if the scan has not
                        // happened yet.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The URI is returned even after a failed copy. findMediaUri then finds no
                        // row and no file, returns null, and the caller skips the chooser.
                        destFile.delete();
                    }
                }
                return copyPath;
            }
        }
        return null;
    }

    /**
     * Attempts to retrieve the image URI in the MediaStore for a given File
     * Used here to find the MediaStore.Images.Media URI for the File created @ prepareWallpaperFile()
     *
     * @return the URI to the file
     */
    private static Uri findMediaUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the row whose DATA column equals the absolute path, requesting only the _ID
        // column.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,    // Base URI
                new String[]{MediaStore.Images.Media._ID},        // Only return the '_id' column
                MediaStore.Images.Media.DATA + "=? ",    // Look for files using the provided absolute path
                new String[]{filePath},            // The queries full absolute file path
                null                            // No sort order is needed
        );

        try {
            // Uses the first matching row and builds the content URI by appending its id, for
            // example .../images/media/42.
            if (cursor != null && cursor.moveToFirst()) {
                // Found the file in the Media Store
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (imageFile.exists()) {
                // File exists, but not found in the Media Store, insert into Store
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // Inserting only the DATA column gives the file a MediaStore row. The returned
                // content URI, which may be null, is what the chooser gets.
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            // File does not exist
            return null;
        } finally {
            // Runs on every return path, including the early returns inside the try block, so the
            // cursor is closed each time.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String uniqueFileUrl(String dir, String filename, String extension) {
        File file = new File(dir, filename + extension);
        int i = 0;
        while (file.exists()) {
            i++;
            file = new File(dir, filename + i + extension);
        }
        return "file://" + dir + File.separator + file.getName();
    }

    //Copy file from original location to destination
    private static void copyAsset(AssetFileDescriptor afd, final File dest) throws IOException {
        InputStream astream = null;
        OutputStream ostream = null;
        try {
            // Streams the asset through an 8 KB buffer until read returns -1.
            final byte[] buffer = new byte[8192];
            astream = new BufferedInputStream(afd.createInputStream());
            ostream = new BufferedOutputStream(new FileOutputStream(dest));
            int read;
            while ((read = astream.read(buffer)) != -1) {
                ostream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so that prepareWallpaperFile can delete the partly written destination
            // file.
            throw e;
        } finally {
            // Closing the buffered output flushes its remaining bytes. A failure there is rethrown
            // as well, so a copy missing its last block still counts as failed.
            try {
                if (astream != null) {
                    astream.close();
                }
                if (ostream != null) {
                    ostream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    private String getPhotoPath(int position) {
        // Reads the full-size file names, which is a different array from the adapter's index
        // (thumbnail) array. Both arrays must list photos in the same order for a grid position to
        // match its full image. A position outside the array throws.
        String[] fileNames = getResources().getStringArray(R.array.Photogallery_1594899984_8cb7aeaee7_photo_files);
        if (!"".equals(fileNames[position])) {
            // The folder prefix must match the one PhotoAdapter uses for thumbnails.
            return "Photogallery_1594899984_8cb7aeaee7/gallery_9/" + fileNames[position];
        }
        return "";
    }

    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // Writes directly through WallpaperManager only below API 9 and only when
            // WallpaperHelper does not ask for the chooser. Every other case goes through
            // setWallpaperViaIntent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {

                // Set the wallpaper directly through the WallpaperManager
                String assetFilePath = getPhotoPath(position);
                if (assetFilePath != "") {
                    try {
                        // Set before the write so that the wallpaper-changed broadcast from
                        // setStream is reported as a success.
                        wallpaperPending = true;
                        InputStream picture = getResources().getAssets().open(assetFilePath);
                        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            myWallpaperManager.setStream(picture);
                        } finally {
                            // Closes the asset stream even if setStream throws.
                            picture.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared on failure so that a later unrelated wallpaper change does not
                        // show the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperViaIntent(position);
            }
        }
    }

    private void setWallpaperViaIntent(int position) {
        if (!wallpaperEnabled) return;

        String imagePath = getPhotoPath(position);

        if (imagePath != "") {
            // Create a file in shared storage for the file (the intent will reference this
            // new file via a Uri). For wallpaper requests the copy is named "wallpaper".
            Uri imageUri = prepareWallpaperFile(position, wallpaperEnabled);
            // Turns the file URL back into a File so its MediaStore content URI can be looked up
            // or created.
            Uri mediaUri = findMediaUri(this, new File(imageUri.getPath()));

            if (mediaUri != null) {
                // ACTION_ATTACH_DATA with a MediaStore content URI lets any "set as" handler,
                // wallpaper apps included, receive the image. The grant flags let that handler
                // read the URI.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK starts the chooser in a new task rather than stacking it on this
                // activity.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();

                // If no activity can take the chooser, the code uses WallpaperHelper's fallback
                // when it has one. Otherwise it writes the asset straight to WallpaperManager, the
                // same way as the direct path.
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // No handler available for the chooser intent, so fall back
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                    } else {
                        try {
                            if (imagePath != "") {
                                try {
                                    // As in setAsWallpaper, the flag is raised before setStream so
                                    // that the receiver reports this change.
                                    wallpaperPending = true;
                                    InputStream picture = getResources().getAssets().open(imagePath);
                                    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
                                    try {
                                        myWallpaperManager.setStream(picture);
                                    } finally {
                                        picture.close();
                                    }

                                    getActivityTitleForAnalytics();
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException ex) {
                        }
                    }
                }

            }
        }
    }

    @Override
    public final void onPhotoSelected(int position) {
        try {
            // Finds the detail activity by its class name, made from the package, this class's
            // name and "_Content". If that class cannot be found, the tap silently does nothing.
            Class<?> galleryActivity = Class.forName("com.bradavik.kamenrider.wallpapers.imdev" + ".Photogallery_1594899984_8cb7aeaee7" + "_Content");
            Intent viewDetailsIntent = new Intent(this,
                    galleryActivity);
            // CLEAR_TOP brings back an existing detail activity in the back stack instead of
            // stacking a second one.
            viewDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen gets the grid position under the key "index_position".
            viewDetailsIntent.putExtra("index_position", position);
            ActivityLauncher.start(this, viewDetailsIntent);

        } catch (ClassNotFoundException e) {
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899984_8cb7aeaee7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in PhotoViewHolder.onCreateContextMenu. A value
        // of -1 (no position) goes to the superclass unhandled.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
        // Group 2 is consumed without any action.
        switch (item.getGroupId()) {
            case 1: // Set as wallpaper
                if (wallpaperEnabled) {
                    // Both the request code and the position are stored before any asynchronous
                    // permission step, because onRequestPermissionsResult depends on them.
                    permissionRequestCode = 2;
                    selectedPosition = position;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // If the user denied the permission before, a rationale dialog comes
                        // first. Only its OK button sends the request; Cancel leaves things
                        // unchanged.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            String message = getString(R.string.file_save_permission_request);

                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Photogallery_1594899984_8cb7aeaee7.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener);
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } else {
                            // Uses the literal 2, which must match both permissionRequestCode and
                            // the check in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    } else {
                        // With the permission already granted, the wallpaper is set at once and no
                        // request is made.
                        setAsWallpaper(position);
                    }
                }
                break;

            case 2:
                break;

            case 3: // Share
                if (shareEnabled) {
                    Intent shareIntent;
                    if (shareEnabled) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        String imagePath = getPhotoPath(position);
                        if (imagePath != "") {
                            // Shares through the app's asset content provider by adding the asset
                            // path to the provider URI, so no file is copied to storage. The MIME
                            // type is always image/jpeg.
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + imagePath));
                            shareIntent = Intent.createChooser(sendIntent,
                                    getString(R.string.share_using));
                        } else {
                            shareIntent = null;
                        }
                    } else {
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups 1, 2 and 3 all report the item as handled, even when the feature flag stopped any
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for every system wallpaper change. The receiver only acts when wallpaperPending
        // is set, and onDestroy must unregister it.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        // Reads the theme from preferences only if it has not been set yet.
        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }

        setToolbarTitle(R.string.Photogallery_1594899984_8cb7aeaee7_activity_title);

        //Prepare the recycler view
        recyclerView = findViewById(R.id.recycler);

        // If the layout has no recycler view, only the ad is loaded.
        if (recyclerView != null) {

            //Determine span count and thumbnail size
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Starts from a third of the shorter side, rounds the column count up, then shrinks
            // the cells to fill the width. At 1080x1920 this gives 360, then 3 columns, then 360.
            // At 1000x1920 it gives 333, then 1000/333=3 < 3.003, so 4 columns, then 250.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double) display.getWidth() / (double) thumbnailSize) {
                spanCount += 1;
            }
            thumbnailSize = display.getWidth() / spanCount;

            // Tells the RecyclerView that item changes do not alter its own size, so it can skip
            // re-measuring itself.
            recyclerView.setHasFixedSize(true);

            // layoutMode is 1, so the grid manager with the computed span count is used. The value
            // must stay the same as the spacing check below.
            switch (layoutMode) {

                case 0: // List
                    layoutManager = new LinearLayoutManager(this);
                    break;

                case 1: // Grid
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;

                default:
                    layoutManager = new LinearLayoutManager(this);

            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutMode == 1) {
                // Spacing is added only in grid mode, using the value 4.0.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // Loads the ad into the contentAdLayout container of this screen.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container when the base class signals a delayed load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate. Without this call the activity would
        // leak its registration.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 covers both request paths from the wallpaper menu item. On a grant the stored
        // position is used; a denial is silent.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(selectedPosition);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
    protected void setContentView() {
        // This layout is expected to provide the recycler and contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Static so it holds no activity reference of its own; the activity reaches it only as the
     * listener passed in. File names are loaded once in the constructor, and the item count is
     * their length.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        Resources resources;
        String[] fileNames;
        private int thumbnailSize;
        int indexFilesResId = R.array.Photogallery_1594899984_8cb7aeaee7_photo_index_files;
        private ImageCache imageLoader = null;
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {

            this.inflater =
                    LayoutInflater.from(context);

            this.imageLoader = ImageCache.getInstance(context);

            resources = context.getResources();
            fileNames = resources.getStringArray(indexFilesResId);

            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return fileNames.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            PhotoViewHolder vh = ((PhotoViewHolder) holder);
            if (vh != null) {
                if (vh.thumbnail != null) {
                    // Uses the same asset folder prefix as getPhotoPath. The file names here come
                    // from the thumbnail index array.
                    String assetPath = "Photogallery_1594899984_8cb7aeaee7/gallery_9/" + fileNames[position];

                    ImageLoadTask thumbnailTask = new ImageLoadTask(vh.thumbnail, assetPath);

                    // The tag records which asset this reused view is waiting for. It is cleared
                    // when the cache returns the image at once, since then no load is pending.
                    vh.thumbnail.setTag(assetPath);

                    // A non-null result means the image was already cached, so it is shown right
                    // away.
                    BitmapDrawable cachedImage = imageLoader.getDrawable(
                            assetPath,
                            thumbnailTask);

                    if (cachedImage != null) {
                        vh.thumbnail.setImageDrawable(cachedImage);
                        vh.thumbnail.setTag(null);
                    }

                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder inflates its own grid entry. Sizing is applied in the PhotoViewHolder
            // constructor.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(layoutView, thumbnailSize, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PhotoClickListener clickListener;
            ImageView thumbnail = null;

            public PhotoViewHolder(View view, int thumbnailSize, PhotoClickListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // The long-press menu is attached only when wallpaper or sharing is enabled, so
                // nothing is attached when both are off.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // A square size is set on the thumbnail. The LinearLayout params type assumes
                    // its parent in index_grid_entry is a LinearLayout.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be -1 while the layout is updating, and that value is
                    // passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id, and the group ids 1 and 3 match the
                // switch in onContextItemSelected.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }


        }
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperPending flag. The success
     * toast appears only once for each request from this screen.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }


}
