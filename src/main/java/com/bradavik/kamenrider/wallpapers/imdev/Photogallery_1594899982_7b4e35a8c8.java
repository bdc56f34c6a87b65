/*
 * Shows a scrolling grid of square thumbnails for photos bundled as app assets and lets the user
 * open, share or set one as wallpaper. Tapping a thumbnail starts a viewer activity with the
 * position, and long-pressing opens a context menu whose item id is the adapter position and whose
 * group id picks the action. A wallpaper request first checks the storage-write permission and
 * remembers the position until the permission result arrives. It then either exports the asset to
 * public storage and offers it through a "set as" chooser, or streams the asset straight into the
 * wallpaper manager. A pending flag, shared with a broadcast receiver that is registered in
 * onCreate and unregistered in onDestroy, makes the success toast appear only after a direct set
 * started here.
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
import android.provider.BaseColumns;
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

public class Photogallery_1594899982_7b4e35a8c8 extends AndromoActivity
        implements PhotoClickListener {

    // What actions will be performed by this activity
    private static boolean wallpaperAllowed = !FeatureFlags.isWallpaperDisabled();
    /**
     * Static so the static nested view holder can read them: they decide whether a long-press menu
     * is attached at all and which of its items appear.
     */
    private static boolean shareAllowed = true;

    /**
     * Used only by isParentReachable, which asks it whether the parent screen can be reached with
     * the "material" key.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();

    /**
     * -1 means the theme resource has not been read yet; onCreate fills it from the preferences.
     */
    int themeResId = -1;
    private int savedIndex = -1;

    /**
     * Set to true just before a direct setStream call and cleared on IOException or by the
     * receiver after it shows the success toast. A wallpaper change broadcast that arrives while
     * this is false shows nothing.
     */
    private boolean wallpaperSetPending = false;

    // Receiver for wallpaper change broadcasts
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

    // Wallpaper-related variables
    int storagePermissionRequestCode;

    // Thumbnail size
    private int thumbnailSize = 0;
    /**
     * Computed in onCreate from the display width and used as the span count of the grid layout
     * manager.
     */
    private int columnCount = 0;

    // RecyclerView-related variables
    protected RecyclerView recyclerView;
    /**
     * Chosen in onCreate from layoutMode: a linear manager for LINEAR and for any unknown mode, a
     * grid manager for GRID.
     */
    protected RecyclerView.LayoutManager layoutManager;
    PhotoGridAdapter adapter;

    // Supported list modes
    interface ListModes {
        /**
         * Values for layoutMode; GRID also enables the spacing decoration added in onCreate.
         */
        int LINEAR = 0;
        int GRID = 1;
    }

    // List mode
    private int layoutMode = ListModes.GRID;

    /**
     * Position saved before a permission request so onRequestPermissionsResult can set the
     * wallpaper for the same photo once the user grants access.
     */
    private int pendingPosition;

    /**
     * Copies the asset at this position into a subfolder of the public Pictures directory under a
     * name that does not collide with existing files, then asks the media scanner to index it.
     * When exporting for wallpaper the base name is "wallpaper" plus the asset's extension, so
     * "gallery_3/a.png" becomes "wallpaper.png", or "wallpaper1.png" if that exists.
     */
    private Uri exportPhotoToStorage(int position, boolean isForWallpaper) {

        String filename = getPhotoAssetPath(position);
        File assetFile = null;

        if (filename != "") {

            Uri assetUri = Uri.parse(filename);
            if (assetUri != null) {
                String segment = assetUri.getLastPathSegment();
                String shortName = segment;
                // The extension keeps its leading dot, e.g. ".jpg", and is appended to the base
                // name by buildUniqueFileUri.
                String extension = segment.substring(segment.lastIndexOf("."));
                if (isForWallpaper)
                {
                    if (segment != null && !"".equals(segment)) {
                        shortName = "wallpaper";
                        extension = segment.substring(segment.lastIndexOf("."));
                    }
                    else {
                        shortName = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else {
                    if (segment == null || "".equals(segment)) {
                        shortName = "image";
                        extension = ".jpg";
                    }
                }

                // Get the directory we will be writing to
                File d;
                // The public-directory helper exists from API level 8; older devices get the same
                // folder built by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Kamen R Wallpaper Series");
                } else {
                    d = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "Kamen R Wallpaper Series");
                }

                // If the folders cannot be created, opening the output stream in copyAssetToFile
                // throws IOException, which the catch below handles.
                if (!d.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    d.mkdirs();
                }

                // Get the absolute path of the destination directory
                String filePath = d.getAbsolutePath();

                // Pick a unique file name in the destination directory
                if (filePath != null) {
                    filePath = buildUniqueFileUri(filePath, shortName, extension);
                }

                // Build absolute path Uri
                Uri resultUri = null;
                if (filePath != null) {
                    resultUri = Uri.parse(filePath);
                    if (resultUri != null) {
                        assetFile = new File(resultUri.getPath());
                    }
                }

                // On IOException the partly written file is deleted, so no truncated image is left
                // behind for the gallery.
                if (assetFile != null) {
                    // Try to copy the file
                    try {
                        // Open the source file handle
                        AssetFileDescriptor source = getResources().getAssets().openFd(filename);
                        copyAssetToFile(source, assetFile);

                        // Notify the image gallery indexer to include the new file
                        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
                        sendBroadcast(mediaIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        assetFile.delete();
                    }
                }

                // The Uri is returned whether or not the copy succeeded, because IOException is
                // only logged here and a partial copy removed. Callers get null only when the asset path is empty or cannot
                // be parsed.
                return resultUri;
            }
        }

        return null;
    }

    /**
     * Returns a content Uri from the external images table for the file's absolute path. An
     * existing row matched on the DATA column gives the table Uri plus its id, e.g. id 42 gives
     * ".../images/media/42". If no row matches but the file exists, a row holding only the path is
     * inserted and its Uri returned; otherwise the result is null. The cursor is closed in finally
     * on all three paths.
     */
    private static Uri findOrInsertMediaUri(Context context, File mediaFile) {

        String mediaPath = mediaFile.getAbsolutePath();

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=? ",
                new String[] {mediaPath}, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (mediaFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, mediaPath);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String buildUniqueFileUri(String rootPath, String baseFilename, String extension) {

        File writeDest;
        int sufx = 0;
        String filename = baseFilename + extension;

        writeDest = new File(rootPath, filename);
        while (writeDest.exists()) {
            filename = baseFilename + ++sufx + extension;
            writeDest = new File(rootPath, filename);
        }

        return "file://" + rootPath + File.separator + filename;
    }

    /**
     * Streams the asset into dest through an 8 KB buffer until read returns -1. Exceptions are
     * logged and rethrown so the caller can delete the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File dest) throws IOException {

        int numRead;
        byte[] buf = new byte[8192];

        // Resources
        InputStream is = null;
        OutputStream fos = null;

        try {
            is = new BufferedInputStream(source.createInputStream());
            fos = new BufferedOutputStream(new FileOutputStream(dest));

            while ((numRead = is.read(buf)) != -1) {
                fos.write(buf, 0, numRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes the last partial buffer; without it the
            // tail of the image would be missing.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid position to its full asset path using the photo_files array, so that array must
     * have an entry at every position the adapter shows. An empty entry yields "", which every
     * caller treats as nothing to do.
     */
    private String getPhotoAssetPath(int position) {

        // Get the photo file array
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1594899982_7b4e35a8c8_photo_files);
        String filename = photoFiles[position];
        String prefix = "Photogallery_1594899982_7b4e35a8c8/gallery_3/";

        if (!"".equals(filename))
            return prefix + filename;

        return "";
    }

    /**
     * On API 9+ or when the helper asks for it, the work goes to launchSetAsWallpaper and its
     * chooser. Otherwise the asset is streamed straight into the wallpaper manager.
     */
    private void setWallpaperFromAsset(int position) {

        if (!wallpaperAllowed)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {

            // Use the wallpaper chooser unless this is a pre-SDK Level 9 device without support
            launchSetAsWallpaper(position);
        } else {

            // Set the wallpaper directly from the file asset
            String filename = getPhotoAssetPath(position);
            if (filename != "") {
                try {

                    // Remember that we are trying to set Wallpaper
                    wallpaperSetPending = true;

                    // Set the asset as the wallpaper
                    InputStream ims = getResources().getAssets().open(filename);
                    try {
                        WallpaperManager.getInstance(this).setStream(ims);
                    } finally {
                        // Closed in finally so the asset stream is released even when setStream
                        // throws.
                        ims.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exports the photo, looks up or creates its media-store entry and offers that content Uri in
     * an ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle the
     * chooser, the helper's fallback is opened when one exists; otherwise the asset is set
     * directly, as in setWallpaperFromAsset. A null media Uri ends the method with no message.
     */
    private void launchSetAsWallpaper(int position) {

        if (!wallpaperAllowed)
            return;

        String filename = getPhotoAssetPath(position);
        if (filename != "") {

            // Save the current photo to the local storage
            Uri writeUri = exportPhotoToStorage(position, wallpaperAllowed);

            // Make the asset available to the "Set as wallpaper" dialogs
            Uri mediaUri = findOrInsertMediaUri(this, new File(writeUri.getPath()));

            if (mediaUri != null) {
                // Create the "set as wallpaper" intent
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen wallpaper app run in its own task rather than on this
                // activity's stack.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();

                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    // No chooser available
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                    } else {
                        try {
                            // Set the wallpaper directly from the file asset
                            if (filename != "") {
                                try {

                                    // Remember that we are trying to set Wallpaper
                                    wallpaperSetPending = true;

                                    // Set the asset as the wallpaper
                                    InputStream ims = getResources().getAssets().open(filename);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(ims);
                                    } finally {
                                        ims.close();
                                    }

                                    getActivityTitleForAnalytics();
                                } catch (IOException el) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException en) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the viewer class by name; if it cannot be found the tap does nothing. The viewer gets
     * the tapped position under "index_position", and CLEAR_TOP reuses an existing viewer instance
     * in the task instead of stacking another.
     */
    @Override
    public final void onPhotoSelected(int position) {

        // Launch the viewer activity
        Class<?> photogalleryContentClass = null;
        try {
            photogalleryContentClass = Class.forName("com.bradavik.kamenrider.wallpapers.imdev." +
                        "Photogallery_1594899982_7b4e35a8c8_Content");
        } catch (ClassNotFoundException ignored) {
            return;
        }

        Intent intent = new Intent(this, photogalleryContentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("index_position", position);
        ActivityLauncher.start(this, intent);
    }

    /**
     * Receives every wallpaper change while the activity is alive, but shows the success toast
     * only for a direct set started here, then clears the flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {

            if (wallpaperSetPending) {

                // Show the success message
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }


    /**
     * Binds one square thumbnail per entry of the photo index array and hands taps to the
     * listener, which is the activity.
     */
    public static final class PhotoGridAdapter extends RecyclerView.Adapter {

        public static final class ThumbnailViewHolder
                extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PhotoClickListener listener;
            ImageView thumbnail = null;

            public ThumbnailViewHolder(View itemView, int size, PhotoClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                // Without either action there is nothing to show, so long-press gets no menu.
                if (wallpaperAllowed || shareAllowed) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is the position at the moment of the tap and is passed on
                    // unchanged.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int currentPosition = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperAllowed) {
                    // The item id is the adapter position and the group id selects the action: 1
                    // for wallpaper, 3 for share, as switched on in onContextItemSelected.
                    menu.add(1, currentPosition, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareAllowed) {
                    menu.add(3, currentPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }

        private final LayoutInflater inflater;
        private PhotoClickListener clickListener;
        private int thumbnailSize;
        private ImageCache imageCache = null;

        /**
         * Thumbnails come from this index array while full-size actions use the photo_files array;
         * both are indexed by the same position and share the same asset folder prefix.
         */
        int photoIndexArrayId = R.array.Photogallery_1594899982_7b4e35a8c8_photo_index_files;

        // Keep the resource and photo files list for thumbnail loader asset calls
        String[] photoFiles;
        Resources resources;

        public PhotoGridAdapter(Context context, int size, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);

            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);

            thumbnailSize = size;
            clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ThumbnailViewHolder thumbnailHolder = (ThumbnailViewHolder) holder;
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {

                // Fill in wallpaper thumbnail
                String photoFileName = photoFiles[position];
                String assetFilename = "Photogallery_1594899982_7b4e35a8c8/gallery_3/" + photoFileName;
                ImageLoadTask imageLoadTask = new ImageLoadTask(thumbnailHolder.thumbnail, assetFilename);
                // The tag names the asset this view now expects; it is cleared when a cached
                // drawable can be applied at once below.
                thumbnailHolder.thumbnail.setTag(assetFilename);

                // On a cache miss the load task is passed to the cache and the view keeps its tag
                // until the image arrives.
                BitmapDrawable cachedImage = imageCache.getDrawable(assetFilename, imageLoadTask);
                if (cachedImage != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(cachedImage);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent so the entry gets correct layout params, but not attached,
            // because the RecyclerView attaches it itself.
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(view, thumbnailSize, clickListener);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899982_7b4e35a8c8_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register broadcast receiver for wallpaper changes so we can notify the user
        // that the wallpaper was set successfully
        IntentFilter wpIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered in onCreate and unregistered in onDestroy, so success toasts can appear only
        // while this activity exists.
        registerReceiver(wallpaperChangedReceiver, wpIntentFilter);

        // themeResId starts at -1 for each new instance, so this read runs on every onCreate.
        if (themeResId == -1)
            themeResId = PreferenceReader.getThemeResId(this);

        // Set the activity title
        setToolbarTitle(R.string.Photogallery_1594899982_7b4e35a8c8_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {

            // Size the thumbnails to the display
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // A third of the shorter side is the starting size. For 1080x1920 it is min(360, 640)
            // = 360, giving 1080 / 360 = 3 columns of 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;

            // Add 1 column when the thumbnails width doesn't evenly fit in the display
            if (columnCount < display.getWidth() / (double)thumbnailSize)
                columnCount++;

            // Recalculate the correct thumbnail size
            thumbnailSize = display.getWidth() / columnCount;

            // Use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // Choose the layout manager for the list mode
            switch (layoutMode) {
                case ListModes.LINEAR:
                    layoutManager = new LinearLayoutManager(this);
                    break;

                case ListModes.GRID:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;

                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            adapter = new PhotoGridAdapter(this, thumbnailSize, this);

            if (layoutMode == ListModes.GRID) {
                // Spacing is added only in grid mode, where thumbnails sit side by side.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // Load the ad into the content layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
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
    public void onDelayedAdLoad() {
        // Loads the ad into the same content layout as onCreate once the delayed load is
        // signalled.
        super.onDelayedAdLoad();

        // Deliver the Advertisement to a layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean up listener registrations
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the adapter position set in onCreateContextMenu, and -1 means no
     * position, so those items go to the default handling. Handled groups return true; unknown
     * groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        switch (pos) {
            case -1:
                // Ignore items without a position
                return super.onContextItemSelected(item);

            default:
                switch (item.getGroupId()) {
                    case 1:
                        // Set as wallpaper option
                        if (wallpaperAllowed) {
                            // Check for permissions before proceeding with the copy operation
                            storagePermissionRequestCode = 2;
                            pendingPosition = pos;
                            // The export writes into public external storage, so the write
                            // permission is needed before the wallpaper path starts.
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                    // Show an explanation to the user
                                    String explanation = getString(R.string.file_save_permission_request);
                                    // Both buttons share this listener, and only OK goes on to the
                                    // system permission prompt; Cancel leaves the position saved
                                    // but starts nothing.
                                    DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // Show the permission prompt and wait for a response
                                                ActivityCompat.requestPermissions(Photogallery_1594899982_7b4e35a8c8.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        storagePermissionRequestCode);
                                            }
                                        }
                                    };

                                    new AlertDialog.Builder(this)
                                            .setMessage(explanation)
                                            .setPositiveButton(android.R.string.ok, response)
                                            .setNegativeButton(android.R.string.cancel, response)
                                            .create()
                                            .show();

                                } else {
                                    // Show the permission prompt and wait for a response
                                    ActivityCompat.requestPermissions(this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            2);
                                }
                            } else {
                                setWallpaperFromAsset(pos);
                            }
                        }
                        break;

                    case 2:
                        // Group 2 has no action and is reported as handled.
                        break;

                    case 3:
                        // Share option
                        if (shareAllowed) {
                            Intent shareIntent = null;
                            if (shareAllowed) {
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                // The share always declares JPEG, whatever the asset's extension.
                                shareIntent.setType("image/jpeg");

                                String filename = getPhotoAssetPath(pos);
                                if (filename != "") {
                                    // The asset path is appended to the app's asset provider
                                    // authority, so the receiving app reads the file through that
                                    // provider instead of a copy on disk.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                                            Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev" +
                                                    ".provider.FileAssetProvider/" + filename));

                                    shareIntent = Intent.createChooser(shareIntent,
                                            getString(R.string.share_using));
                                } else {
                                    shareIntent = null;
                                }
                            }

                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
                return true;
        }
    }

    /**
     * Resumes the wallpaper for the saved position only when the first result is a grant; a denial
     * or an empty result array (an interrupted request) does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String []permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 2:
            {
                // Check if the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue with the copy
                    setWallpaperFromAsset(pendingPosition);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
