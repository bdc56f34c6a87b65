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

public class Photogallery_1594899982_f86b88875d extends AndromoActivity implements PhotoClickListener {
    // Request code for checking write permission.
    int permissionRequestCode;
    private int pendingItemId;

    /**
     * Read once when the class loads. The static nested holder reads these flags too, so both stay
     * static.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;

    /**
     * -1 means "not read yet". onCreate replaces it with the app theme.
     */
    int themeResId = -1;
    private int selectedIndex = -1;

    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Checks whether a parent activity of this class is reachable.
     */
    private static ParentActivityResolver parentChecker = new ParentActivityResolver();

    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override public final void onReceive(Context context, Intent intent) {
            // Only changes made while a direct set is pending produce a toast. The flag is cleared
            // so one request gives at most one toast. Changes made through the chooser path never
            // set the flag.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899982_f86b88875d_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Maps a position in the photo_files array to its asset path under the gallery folder, or to
     * "" when the entry is empty.
     */
    private String getPhotoPath(int itemId) {
        String[] photoFileList;
        photoFileList = getResources().getStringArray(R.array.Photogallery_1594899982_f86b88875d_photo_files);
        String fullPhotoPath = "";
        // An empty entry in the photo_files array yields an empty path, which every caller treats
        // as "no photo". itemId must be a valid index into that array.
        if (!"".equals(photoFileList[itemId])) {
            fullPhotoPath = "Photogallery_1594899982_f86b88875d" + "/" + "gallery_2" + "/" + photoFileList[itemId];
        }
        return fullPhotoPath;
    }

    /**
     * Below API 9, unless the WallpaperHelper requires attaching, the wallpaper is set directly. Otherwise it is attached through an
     * external application.
     *
     * @param itemId The id of the selected wallpaper.
     */
    private void setAsWallpaper(int itemId) {
        // If the feature is disabled, do nothing.
        if (!wallpaperEnabled) {
            return;
        }
        // Below API 9, and if the WallpaperHelper does not require attaching, set the wallpaper directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
            String fullPhotoPath = getPhotoPath(itemId);

            if (fullPhotoPath != "") {
                try {
                    // The flag is raised before setStream so the ACTION_WALLPAPER_CHANGED
                    // broadcast that follows shows the success toast. It is lowered on failure so
                    // a later, unrelated change shows nothing.
                    wallpaperPending = true;
                    InputStream ims = getResources().getAssets().open(fullPhotoPath);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(ims);
                    } finally {
                        ims.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Otherwise, attempt to call the wallpaper changer.
        attachAsWallpaper(itemId);
    }

    /**
     * Attaching can fail, so a fall-back method is used if no activity can handle the attach request.
     *
     * @param photoId The position of the photo in the asset array list.
     */
    private void attachAsWallpaper(int photoId) {
        if (!wallpaperEnabled) {
            return;
        }
        // Obtain the path to the position of the desired photo in the array list.
        String fullPhotoPath = getPhotoPath(photoId);

        if (fullPhotoPath != "") {
            // Copy the photo to external storage and look up its media URI.
            Uri uri = copyToGallery(photoId, wallpaperEnabled);
            String path = uri.getPath();
            Uri mediaUri = findMediaUri(this, new File(path));
            if (mediaUri != null) {
                // The MediaStore content URI, not the file URI, is handed to other apps. The grant
                // flags let the chosen app read it.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // Needed when the chooser is started from a context outside an existing task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // Fallback order when no app accepts ACTION_ATTACH_DATA: a custom setter
                    // first, then setting the wallpaper stream directly from assets.
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                        return;
                    }

                    try {
                        if (fullPhotoPath != "") {
                            try {
                                wallpaperPending = true;
                                InputStream ims = getResources().getAssets().open(fullPhotoPath);
                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                try {
                                    manager.setStream(ims);
                                } finally {
                                    ims.close();
                                }
                                getActivityTitleForAnalytics();
                            } catch (IOException ex) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException ex) {
                        // Ignored.
                    }
                }
            }
        }
    }

    /**
     * Copies a photo from assets to the external photo gallery (Pictures). It is necessary so applications can use the photo, for example,
     * as a wallpaper. It returns a path to the copy on the external storage.
     * If the photo path is empty, null is returned.
     *
     * @param photoId   The position of the photo in the asset directory.
     * @param wallpaper Whether the copy is named as a wallpaper.
     * @return Uri of the local file copy for other applications to find.
     */
    private Uri copyToGallery(int photoId, boolean wallpaper) {
        // Obtain the path to the position of the desired photo in the array list.
        String fullPhotoPath = getPhotoPath(photoId);
        // Create a file copy under a unique name in the default directory.
        if (fullPhotoPath != "") {
            Uri fullPhotoUri = Uri.parse(fullPhotoPath);
            if (fullPhotoUri != null) {
                String photoName = fullPhotoUri.getLastPathSegment();
                // The asset name must contain a dot. The extension keeps the dot, so "photo.jpg"
                // yields ".jpg".
                String ext = photoName.substring(photoName.lastIndexOf("."));

                if (wallpaper) {
                    // For the wallpaper, keep the photo's extension if possible and use a fixed name.
                    if (photoName != null && !"".equals(photoName)) {
                        ext = photoName.substring(photoName.lastIndexOf("."));
                        // Every wallpaper copy shares the base name "wallpaper". Only
                        // uniqueFileUri keeps repeated copies apart.
                        photoName = "wallpaper";
                    } else {
                        photoName = "wallpaper";
                        ext = ".jpg";
                    }
                } else {
                    if (photoName == null || "".equals(photoName)) {
                        // For non-wallpaper copies, use a generic name.
                        photoName = "image";
                        ext = ".jpg";
                    }
                }

                // On API 8 and above, use the public Pictures directory.
                File targetDir = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
                } else {
                    targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
                }

                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                String targetUri = targetDir.getAbsolutePath();
                if (targetUri != null) {
                    // Guarantee that the file name is unique, otherwise, this copy operation may overwrite existing files.
                    targetUri = uniqueFileUri(targetUri, photoName, ext);
                }
                File copiedFile = null;
                Uri copiedPhotoUri = null;
                if (targetUri != null) {
                    copiedPhotoUri = Uri.parse(targetUri);
                    if (copiedPhotoUri != null) {
                        copiedFile = new File(copiedPhotoUri.getPath());
                    }
                }
                if (copiedFile != null) {
                    try {
                        // Copying an asset requires its file descriptor, which is retrieved through the AssetManager (note the absence of the "assets" leading path).
                        AssetFileDescriptor photoFileDescriptor = getResources().getAssets().openFd(fullPhotoPath);
                        copyAsset(photoFileDescriptor, copiedFile);
                        // The Media Scanner indexes media on the external storage, so the copy shows up in apps like Gallery.
                        Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copiedPhotoUri);
                        // The scan is requested only after the copy finished without an exception.
                        sendBroadcast(scanMedia);
                    } catch (IOException e) {
                        e.printStackTrace();
                        copiedFile.delete();
                    }
                }
                // An IOException while copying is only logged, a partial copy is removed, and this
                // URI is still returned.
                // findMediaUri then yields a URI only if the file exists or was indexed earlier.
                return copiedPhotoUri;
            }
        }
        return null;
    }

    /**
     * Searches the media database for a URI for the specified file, inserting the file if it exists but is not indexed.
     *
     * @param context Caller's context.
     * @param file    File to find.
     * @return URI for the file or null if the file is not found and does not exist.
     */
    private static Uri findMediaUri(Context context, File file) {
        // The absolute path must equal the stored DATA value exactly for the lookup to match.
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        final String[] imageColumns = {
                MediaStore.Images.Media._ID
        };
        final String imageSelection = MediaStore.Images.Media.DATA + "=? ";
        final String[] imageSelectionArgs = {
                path
        };
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, imageSelection, imageSelectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                // Builds the row URI from the id, e.g. id 42 gives EXTERNAL_CONTENT_URI + "/42".
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (file.exists()) {
                // The file exists on disk but is not indexed yet. Inserting its DATA path creates the
                // MediaStore row and returns its URI.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String uniqueFileUri(String path, String fileName, String ext) {
        String base = fileName + ext;
        File file = new File(path, base);
        int i = 0;
        // Probes numbered names until one is free. If "wallpaper.jpg" and "wallpaper1.jpg" exist,
        // the result is "wallpaper2.jpg". A copy therefore never replaces an earlier one.
        while (file.exists()) {
            i++;
            base = fileName + i + ext;
            file = new File(path, base);
        }
        return "file://" + path + File.separator + base;
    }

    /**
     * Copies the content of an asset file descriptor to a file.
     *
     * @param fd File descriptor.
     * @param to Target file.
     * @throws IOException If copying fails.
     */
    private static void copyAsset(AssetFileDescriptor fd, File to) throws IOException {
        // Open an input stream from the asset.
        InputStream from = null;
        // Create an output stream to the new file.
        OutputStream outputStream = null;
        try {
            // Copies in 8 KiB chunks. Only the first len bytes of each read are written, so the
            // last, shorter chunk is not padded.
            byte[] buff = new byte[8192];
            from = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(to));

            // Copy the bits from the distant stream to the file.
            for (int len; (len = from.read(buff)) != -1; ) {
                outputStream.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Logs and rethrows, so copyToGallery sees the failure and skips the media scan.
            throw e;
        } finally {
            // Both streams are closed even after a failed copy. An exception thrown while closing
            // is rethrown and replaces any earlier one.
            try {
                // Close the stream.
                if (from != null) {
                    from.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override public final void onPhotoSelected(int photoIndex) {
        Intent intent = null;
        Class<?> cls = null;
        try {
            // The detail activity is looked up by name. If the class is absent, the exception is
            // swallowed and the tap does nothing.
            cls = Class.forName("com.bradavik.kamenrider.wallpapers.imdev" + "." + "Photogallery_1594899982_f86b88875d_Content");
            intent = new Intent(this, cls);
            // Reuses an existing detail activity further up the stack instead of stacking another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The detail screen receives the tapped adapter position under this key.
            intent.putExtra("index_position", photoIndex);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
            // "Should not happen!"
        }
    }

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoIndexAdapter adapter;
    /**
     * Width of the thumbnail, expected to represent a square.
     */
    private int thumbnailSize = 0;
    /**
     * Number of columns in the grid view, depending on the width of the device.
     */
    private int spanCount = 0;
    /**
     * Indicates whether the layout used will be row or grid based.
     * <p/>
     * 0 = row-based 1 = grid-based
     */
    private int layoutMode = 1;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register a BroadcastReceiver to detect wallpaper settings changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The pair must stay matched, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);

        // Only read the theme if it has not been read yet.
        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }

        setToolbarTitle(R.string.Photogallery_1594899982_f86b88875d_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Calculate the thumbnail size as a third of the smaller screen dimension.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Next up, calculate the number of columns, rounding up.
            spanCount = display.getWidth() / thumbnailSize;
            // Worked example. A 1920x1080 screen gives thumbnailSize = min(640, 360) = 360 and
            // 1920 / 360 = 5, but 5 < 5.33, so spanCount becomes 6 and the thumbnail shrinks to
            // 1920 / 6 = 320. A 1080x1920 screen gives 360, and 3 columns stay 3.
            if (spanCount < (double) display.getWidth() / (double) thumbnailSize) {
                spanCount += 1;
            }

            // Calculate the new thumbnail size, to disperse photos organically throughout the screen.
            thumbnailSize = display.getWidth() / spanCount;

            // Configure the RecyclerView and the layout manager.
            recyclerView.setHasFixedSize(true);

            // Only 0 and 1 are defined. Any other value falls back to the row layout.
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

            // Create and set the adapter for the recycler.
            adapter = new PhotoIndexAdapter(this, thumbnailSize, this);

            if (layoutMode == 1) {
                // Spacing is added only for the grid layout. The row layout gets no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // For gallery photos.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only runs for a granted result. A denial or a cancelled request, which gives
                    // empty arrays, leaves the photo unset.
                    setAsWallpaper(pendingItemId);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 comes from an unbound holder and is passed on untouched.
        if (itemId != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // If the write to external storage permission has been granted, install the wallpaper right away. If not, raise the request dialog.
                    permissionRequestCode = 2;
                    pendingItemId = itemId;
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        setAsWallpaper(pendingItemId);
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Photogallery_1594899982_f86b88875d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    permissionRequestCode);
                                        break;
                                    default:
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);

                            builder.create().show();
                        } else {
                            // Uses the literal 2, the same value as permissionRequestCode above.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    }
                }
                return true;
            // Group 2 is consumed without any action.
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    shareItem(itemId);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share the chosen photo from the gallery by its file name.
     *
     * @param itemId The ID of the current photo.
     */
    private void shareItem(int itemId) {
        Intent sendIntent = null;

        if (shareEnabled) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            // The MIME type is always image/jpeg, whatever the file's extension.
            sendIntent.setType("image/jpeg");

            // Get the filename of the desired photo.
            String fullPhotoPath = getPhotoPath(itemId);

            if (fullPhotoPath != "") {
                // This share action requires the use of the file provider. Uri is generated by rewriting the original relative file path.
                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + fullPhotoPath));
                sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
            } else {
                sendIntent = null;
            }
        }
        if (sendIntent != null) {
            startActivity(sendIntent);
        }
    }

    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        Resources resources;
        private final LayoutInflater inflater;
        String[] photoFiles;
        private ImageCache imageLoader = null;
        int photoListResId = R.array.Photogallery_1594899982_f86b88875d_photo_index_files;
        private int thumbSize;
        private PhotoClickListener listener;

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public ThumbnailHolder(View v, int thumbSize, PhotoClickListener listener) {
                super(v);
                clickListener = listener;
                v.setOnClickListener(this);

                // The context menu is attached only if at least one of its two actions can appear.
                if (wallpaperEnabled || shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }
                thumbnail = v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square thumbnail of the size computed in onCreate.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    thumbnail.setLayoutParams(params);
                }
            }

            @Override public final void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition returns -1 (NO_POSITION) when the holder is not bound.
                    // That -1 becomes the menu item id that onContextItemSelected ignores.
                    int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    // The group id selects the action (1 = wallpaper, 3 = share) and the item id
                    // carries the adapter position. onContextItemSelected relies on both.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        public PhotoIndexAdapter(Context context, int thumbSize, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoListResId);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override public final int getItemCount() {
            return photoFiles.length;
        }

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder h = (ThumbnailHolder) holder;
            if (h != null) {
                if (h.thumbnail != null) {
                    // Thumbnails come from the photo_index_files array, while wallpaper and share
                    // use photo_files through getPhotoPath. The two arrays must list photos in the
                    // same order for a position to mean the same photo.
                    String fullPhotoPath = "Photogallery_1594899982_f86b88875d" + "/" + "gallery_2" + "/" + photoFiles[position];
                    ImageLoadTask task = new ImageLoadTask(h.thumbnail, fullPhotoPath);
                    // The tag records the path the view is waiting for. It is cleared below when a
                    // cached drawable is applied at once.
                    h.thumbnail.setTag(fullPhotoPath);
                    BitmapDrawable bmd = imageLoader.getDrawable(fullPhotoPath, task);
                    if (bmd != null) {
                        h.thumbnail.setImageDrawable(bmd);
                        h.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, thumbSize, listener);
        }
    }
}
