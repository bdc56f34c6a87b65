/*
 * Shows a grid of photo thumbnails drawn from bundled assets and lets the user open, share or set
 * each one as wallpaper. A tap passes the adapter position to onPhotoSelected, which opens a
 * detail screen. A long press builds a context menu whose item id carries the position and whose
 * group id picks the action, and onContextItemSelected dispatches on those ids. The wallpaper path
 * runs through a storage-permission check, then copies the asset into the public Pictures folder,
 * registers it with MediaStore and offers an "attach data" chooser, with a direct WallpaperManager
 * write as fallback. The wallpaperPending flag links that direct write to the broadcast receiver,
 * which shows a success toast; the receiver is registered in onCreate and unregistered in
 * onDestroy.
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

public class Photogallery_1594899981_52b875b635 extends AndromoActivity implements PhotoClickListener {
    /**
     * Read once, when the class loads. It is static so that the static nested view holder can read
     * it when it decides whether to offer a context menu.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;

    /**
     * -1 means the theme has not been read yet; onCreate fills it in only once.
     */
    int themeResId = -1;

    PhotoIndexAdapter adapter;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    private int pendingIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager write and set back to false on an
     * IOException. The receiver also clears it after showing the success toast, so only one toast
     * appears per write.
     */
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

    private static ParentActivityResolver parentHelper = new ParentActivityResolver();

    private int columnWidth = 0;
    private int spanCount = 0;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value selects a single-column list.
     */
    private int layoutMode = 1;

    /**
     * Set to 2 before a permission request so that the rationale dialog's listener asks with the
     * code that onRequestPermissionsResult handles.
     */
    int permissionRequestCode;
    /**
     * Holds the position across the asynchronous permission request, so setWallpaper gets the
     * right photo once permission is granted.
     */
    private int selectedPosition;

    private Uri saveImageToGallery(int selectedPosition, boolean asWallpaper) {
        Uri imageUri = null;
        String assetPath = getPhotoPath(selectedPosition);

        File imageFile = null;

        // An empty asset path means there is no photo at this position, so nothing is written and
        // null is returned.
        if ((assetPath != "")
                && ((imageUri = Uri.parse(assetPath)) != null)) {
            String fileName = imageUri.getLastPathSegment();

            // Create new filename and extension
            String newFileName = fileName;
            // The extension keeps its leading dot. For example, "kr01.png" gives ".png".
            String newFileExt = fileName.substring(fileName.lastIndexOf("."));

            // In wallpaper mode only the extension is kept, so "kr01.png" is saved as
            // "wallpaper.png" (or "wallpaper1.png" and so on when that name is taken).
            if (asWallpaper) {
                if ((fileName != null) && !"".equals(fileName)) {
                    newFileExt = fileName.substring(fileName.lastIndexOf("."));
                    newFileName = "wallpaper";
                } else {
                    newFileName = "wallpaper";
                    newFileExt = ".jpg";
                }
            } else if ((fileName == null) || "".equals(fileName)) {
                newFileName = "image";
                newFileExt = ".jpg";
            }

            // Create directory for the image
            File picturesDir;
            // Before Froyo there is no public-directory API, so the Pictures path is built by hand
            // under the external storage root.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                picturesDir = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Pictures"
                        + File.separator + "Kamen R Wallpaper Series");
            } else {
                picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
            }

            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }

            // Create unique filename
            String newFilePath = picturesDir.getAbsolutePath();

            if (newFilePath != null){
                newFilePath = uniqueFilePath(newFilePath, newFileName, newFileExt);
            }

            if (newFilePath != null) {
                imageUri = Uri.parse(newFilePath);

                if (imageUri != null) {
                    imageFile = new File(imageUri.getPath());
                }

            } else {
                imageUri = null;
            }

            if (imageFile != null) {
                // Save image to directory
                try {
                    // AssetManager.openFd works only on assets stored uncompressed in the package.
                    // Otherwise it throws, the exception is logged, a partial copy is removed, and
                    // the computed URI is still returned.
                    copyAssetToFile(getResources().getAssets().openFd(assetPath), imageFile);
                    // The media scanner broadcast asks the system to index the new file so that it
                    // appears in gallery apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                    this.sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    imageFile.delete();
                }
            }
        }

        return imageUri;
    }

    /**
     * Returns a MediaStore content URI for the file. It reuses an existing row whose DATA column
     * equals the file's absolute path, otherwise inserts a new row if the file exists on disk, and
     * returns null when neither applies.
     */
    private static Uri insertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{path}, null);

        try {
            // For a match with _ID 42, the result is EXTERNAL_CONTENT_URI with "/42" appended.
            if (c != null && c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }

            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, path);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            return null;
        } finally {
            // The finally block closes the cursor on every return path, including the early
            // returns above.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Tries "name+ext" first, then appends 1, 2, … before the extension until no file of that name
     * exists. For example, with "wallpaper.png" taken, the result is "wallpaper1.png".
     */
    private static String uniqueFilePath(String imageFilePath, String filename, String fileExt) {
        String newFileName = filename + fileExt;
        File candidateFile = new File(imageFilePath, newFileName);

        int counter = 0;

        while (candidateFile.exists()) {
            counter++;
            candidateFile = new File(imageFilePath, filename + counter + fileExt);
        }

        return "file://" + imageFilePath + File.separator + candidateFile.getName();
    }

    /**
     * Streams the asset into the file in 8192-byte chunks. Errors are logged and rethrown so the
     * caller can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File file)
            throws IOException {
        final int BUFFER_SIZE = 8192;
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream  input = null;
        OutputStream output = null;
        try {
            input  = new BufferedInputStream(asset.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1)
                output.write(buffer, 0, bytesRead);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // Closing the buffered output stream flushes its last partial buffer, so the copy
                // is complete only after close returns.
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid position to an asset path, reading the resource array on each call. An empty
     * entry yields an empty string, which callers take to mean no photo. Positions come from the
     * thumbnail adapter, which reads a separate array, so both arrays must have matching order and
     * length.
     */
    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Photogallery_1594899981_52b875b635_photo_files);

        String assetPath = "";

        if (!"".equals(files[position])) {
            assetPath = "Photogallery_1594899981_52b875b635/gallery_0/" + files[position];
        }

        return assetPath;
    }

    /**
     * Chooses between the chooser route (Gingerbread and later, or when WallpaperHelper asks for
     * it) and a direct write of the asset stream through WallpaperManager.
     */
    private void setWallpaper(int selectedPosition) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
                openWallpaperChooser(selectedPosition);
            } else {
                String assetPath = getPhotoPath(selectedPosition);

                if (assetPath != "") {
                    try {
                        // The flag is set before the write because the wallpaper-changed broadcast
                        // may arrive while setStream is still running or just after it returns.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // The stream is closed even if setStream throws; an IOException then
                            // clears the flag and shows a failure toast.
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException exception) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves the asset as a file, gets a MediaStore URI for it, and offers it to apps that accept
     * ACTION_ATTACH_DATA. If no such app exists, it uses WallpaperHelper's fallback or writes the
     * wallpaper directly.
     */
    private void openWallpaperChooser(int selectedPosition) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoPath(selectedPosition);

            if (assetPath != "") {
                // Save photo to gallery
                // The flag is always true here because the method returns early otherwise. The
                // saved file is therefore named "wallpaper" plus the asset's extension.
                Uri imageUri = saveImageToGallery(selectedPosition, wallpaperEnabled);

                // Create media URI for saved image
                File imageFile = new File(imageUri.getPath());
                Uri mediaUri = insertMediaUri(this, imageFile);

                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    // The MIME type is set both on the intent data and as a "mimeType" extra.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // Reached only when no activity can handle the chooser.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                try {
                                    if (assetPath != "") {
                                        // The same pending-flag protocol applies as in
                                        // setWallpaper, so the receiver can report success.
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    }
                                } catch (IOException exception) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } catch (NullPointerException npe) {
                                // Ignore failures of the direct wallpaper fallback
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the detail activity class by name and starts it with the tapped index under
     * "index_position". If the class cannot be found, the tap has no effect.
     */
    @Override
    public void onPhotoSelected(int index) {
        Class detailActivity = null;
        try {
            detailActivity = Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899981_52b875b635_Content");

            Intent intent = new Intent(this, detailActivity);

            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);

            ActivityLauncher.start(this,intent);
        } catch (ClassNotFoundException e) {
            // Do nothing
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899981_52b875b635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This fixed label is what the base activity receives for analytics.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the class names of the possible parent screens from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static resolver, passing the "material" style key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes the menu choice: the item id is the adapter position and the group id is the action
     * (1 wallpaper, 3 share), matching what onCreateContextMenu adds. Group 2 is consumed without
     * action, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedPosition = item.getItemId();

        // -1 is RecyclerView.NO_POSITION, which the holder can report when its item is not bound.
        if (selectedPosition != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as wallpaper
                    if (wallpaperEnabled) {
                        // The code and position are stored first because the grant may come back
                        // later through onRequestPermissionsResult.
                        permissionRequestCode = 2;
                        this.selectedPosition = selectedPosition;

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.

                                String message = getString(R.string.file_save_permission_request);

                                // OK requests the permission with the stored code; Cancel does
                                // nothing, so no wallpaper is set.
                                DialogInterface.OnClickListener permissionsRequestListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Photogallery_1594899981_52b875b635.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                                builder.setMessage(message)
                                        .setPositiveButton(android.R.string.ok, permissionsRequestListener)
                                        .setNegativeButton(android.R.string.cancel, permissionsRequestListener)
                                        .create()
                                        .show();
                            } else {
                                // No explanation needed, we can request the permission.

                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);


                                // The permission request callback is handled in #onRequestPermissionsResult()
                            }
                        } else {
                            // Permission has already been granted
                            setWallpaper(selectedPosition);
                        }
                    }
                    return true;
                // Group 2 is not added by onCreateContextMenu; it is consumed here without any
                // action.
                case 2:
                    return true;
                case 3: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");

                            String assetPath = getPhotoPath(selectedPosition);

                            if (assetPath != "") {
                               // The stream URI names the asset through the app's
                               // FileAssetProvider authority, so no file copy is needed for
                               // sharing. The type is always "image/jpeg" whatever the asset's
                               // extension.
                               shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + assetPath));
                               shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Registers the wallpaper receiver, sizes the grid to the display and attaches the adapter,
     * then loads the ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        // Read the app theme once
        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }

        setToolbarTitle(R.string.Photogallery_1594899981_52b875b635_activity_title);

        // Initialize recycler view and pass number of columns (responsive layout)
        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The column width starts at a third of the shorter display side. For example, at
            // 1920×1080 it is min(640, 360) = 360.
            columnWidth = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
            spanCount = defaultDisplay.getWidth() / columnWidth;

            // A fractional column count is rounded up. At a width of 1920, 1920/360 is 5.33, so
            // spanCount becomes 6; at 1080×1920 it stays 3.
            if (spanCount < (defaultDisplay.getWidth() / (double) columnWidth)) {
                spanCount += 1;
            }

            // The width is then shrunk so that the columns fill the display exactly: 1920/6 = 320.
            // The adapter uses this as the square thumbnail size.
            columnWidth = defaultDisplay.getWidth() / spanCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoIndexAdapter(this, columnWidth, this);

            if (layoutMode == 1) {
                // The spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // Load ad
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Unregistering here pairs with the registration in onCreate; unregistering a receiver that
     * was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister wallpaper change receiver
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

    /**
     * Completes the wallpaper request started in onContextItemSelected, using the position saved
     * there. A denial or an empty result (a cancelled request) leaves it unset.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(selectedPosition);
                }

                return;
            default:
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

    /**
     * An inner class, so it shares the activity's wallpaperPending flag. Any wallpaper-changed
     * broadcast that arrives while the flag is set counts as success.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Binds the thumbnail list. Its item count is the length of the photo index array, read once
     * in the constructor.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter<PhotoIndexAdapter.PhotoViewHolder> {

        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;

        int fileArrayResId = R.array.Photogallery_1594899981_52b875b635_photo_index_files;

        Resources resources;
        String[] photoFiles;

        private int thumbnailSize;
        private PhotoClickListener clickListener;

        public PhotoIndexAdapter(Context context, int size, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(fileArrayResId);
            thumbnailSize = size;
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            if ((holder != null) && (holder.thumbnail != null)) {
                // The cache key is the asset path built from the same folder prefix as
                // getPhotoPath.
                String key = "Photogallery_1594899981_52b875b635/gallery_0/" + photoFiles[position];

                ImageLoadTask task = new ImageLoadTask(holder.thumbnail, key);

                // The tag is set before the cache lookup and cleared only on an immediate hit, so
                // a view still waiting for its image carries the key it is waiting for.
                holder.thumbnail.setTag(key);

                final BitmapDrawable value = imageLoader.getDrawable(key, task);

                if (value != null) {
                    holder.thumbnail.setImageDrawable(value);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The view is inflated with attachToRoot false because the RecyclerView attaches it
            // itself.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Routes taps and long presses for one grid cell to the listener and to the activity's
         * context menu.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public PhotoViewHolder(View view, int size, PhotoClickListener clickListener) {
                super(view);

                listener = clickListener;

                // Handle item click
                view.setOnClickListener(this);

                // Without either feature enabled there is no context menu to show, so long-press
                // handling is not installed.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                // Set up the thumbnail
                thumbnail = view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // The thumbnail is made square at the computed column width.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);

                    thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public void onClick(View view) {
                if (listener != null){
                    // Notify the active callbacks interface
                    int pos = getAdapterPosition();
                    listener.onPhotoSelected(pos);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Each added item carries this position as its item id, which
                // onContextItemSelected reads back.
                int pos = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    // Group 1 means wallpaper and group 3 means share; these values must match the
                    // switch in onContextItemSelected.
                    menu.add(1,pos,0,R.string.photo_context_menu_wallpaper);
                }


                if (shareEnabled) {
                    menu.add(3,pos,0,R.string.photo_context_menu_share);
                }
            }
        }
    }
}
