/*
 * Shows a grid of bundled photo thumbnails and lets the user open one, share it, or set it as
 * wallpaper from a long-press menu. The nested adapter builds one view holder per entry of a
 * string array of asset names. Taps reach the activity through PhotoClickListener, and
 * context-menu items carry the adapter position as their item id. Setting a wallpaper first
 * secures the storage permission. It then either copies the asset into the public pictures folder
 * and offers it to other apps through an attach-data chooser, or streams it straight to
 * WallpaperManager. A receiver registered in onCreate and removed in onDestroy shows a success
 * toast when the system reports a wallpaper change while wallpaperSetInProgress is set.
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

/**
 * Activity hosting the photo index; it is its own PhotoClickListener, so the adapter's taps land
 * in onPhotoSelected.
 */
public class Photogallery_1594899984_f05133c89a extends AndromoActivity implements PhotoClickListener {

    /**
     * Read once when the class loads; the static nested view holder also reads it and shareEnabled
     * to decide which context-menu entries to offer.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityResolver navigationHelper = new AndromoActivity.ParentActivityResolver();

    PhotoIndexAdapter  adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    int themeResId = -1;
    /**
     * Request code passed to requestPermissions; set to 2 before a wallpaper request so
     * onRequestPermissionsResult can match the answer.
     */
    int permissionRequestCode;
    /**
     * Position of the photo chosen from the context menu, kept so the wallpaper can still be set
     * when the permission result arrives later.
     */
    private int selectedItemId;

    private int lastIndex = -1;

    /**
     * True only while a direct WallpaperManager write is pending; the receiver checks it so
     * wallpaper changes from elsewhere produce no toast.
     */
    private boolean wallpaperSetInProgress = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

    // layoutType: 0 = list, 1 = grid
    private int columnWidth    = 0, columnCount = 0, layoutType = 1;


    /**
     * Shows the success toast once per direct wallpaper set and clears the flag, so a later change
     * from another source stays silent.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Photogallery_1594899984_f05133c89a.this.wallpaperSetInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Photogallery_1594899984_f05133c89a.this.wallpaperSetInProgress = false;
            }
        }
    }

    private Uri saveWallpaperFile(int photoIndex, boolean saveAsWallpaper) {
        String path      = getPhotoAssetPath(photoIndex);
        Uri    fileUri   = null;
        File   imageFile = null;
        String filename = "";
        String suffix = "";

        if (path != "") {
            fileUri = Uri.parse(path);
            if (fileUri != null) {
                // Only the last path segment is kept, so an asset path ending in photo.png yields
                // the name photo.png and the suffix .png.
                path     = fileUri.getLastPathSegment();
                filename = path;
                suffix   = filename.substring(filename.lastIndexOf("."));

                if (saveAsWallpaper) {
                    filename = "wallpaper";
                    if (path == null || "".equals(path)) {
                        suffix = ".jpg";
                    }
                } else if (path == null || "".equals(path)) {
                    filename = "image";
                    suffix = ".jpg";
                }

                File picturesDir;
                // From API 8 the public pictures directory comes from the platform; older releases
                // build the same Pictures path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "Kamen R Wallpaper Series");
                }

                // Created on demand; if creation fails, the FileOutputStream opened in
                // copyAssetToFile throws and the catch below handles it.
                if (!picturesDir.exists())
                    picturesDir.mkdirs();

                path = picturesDir.getAbsolutePath();

                if (path != null) {
                    path = uniqueFileUri(path, filename, suffix);
                }

                if (path != null) {
                    fileUri = Uri.parse(path);
                    if (fileUri != null) {
                        imageFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                if (imageFile != null) {
                    try {
                        // openFd throws an IOException for an asset stored compressed in the
                        // package, which ends in the catch below.
                        AssetFileDescriptor fd = getResources().getAssets().openFd(getPhotoAssetPath(photoIndex));
                        copyAssetToFile(fd, imageFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        imageFile.delete();
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        // First try to look up the image in media store
        final String path = imageFile.getAbsolutePath();
        final String     idKey          = MediaStore.Images.Media._ID;
        final String     dataKey        = MediaStore.Images.Media.DATA;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { idKey },
                dataKey + "=? ",
                new String[] { path }, null);

        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(idKey);
                // The row id is appended to the table URI, so id 42 gives the images table URI
                // followed by /42.
                return Uri.withAppendedPath(table, String.valueOf(cursor.getInt(idIndex)));
            }

            // If no media entry found, try to insert it - this will only succeed
            // if the file exists at the specified path
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(dataKey, path);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Example: if wallpaper.jpg and wallpaper1.jpg already exist in the directory, the loop stops
     * at counter 2 and picks wallpaper2.jpg.
     */
    private static String uniqueFileUri(String directoryPath, String filename, String suffix) {
        String name = filename + suffix;
        File   file = new File(directoryPath, name);

        int counter = 0;
        while(file.exists()) {
            counter++;
            name = filename + counter + suffix;
            file = new File(directoryPath, name);
        }

        // The scheme is prefixed so callers can parse the string as a Uri and recover the path
        // with getPath.
        return "file://" + directoryPath + File.separator + name;
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Any IOException is printed and
     * rethrown to the caller, including one raised while closing the streams, so saveWallpaperFile
     * can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File outputFile)
            throws IOException {
        InputStream  inputStream  = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer    = new byte[8192];
            int    bytesRead = 0;

            inputStream  = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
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

    /**
     * Returns the asset-relative path of entry index in the photo_files array, placed under the
     * gallery folder, or an empty string when that entry is empty. Callers test for the empty
     * string to skip missing photos. index must lie within the array, or the access throws.
     */
    private String getPhotoAssetPath(int index) {
        Resources resources  = getResources();
        String[]  photoFiles = resources.getStringArray(
                R.array.Photogallery_1594899984_f05133c89a_photo_files);
        String filename = "";

        if (!"".equals(photoFiles[index])) {
            filename = "Photogallery_1594899984_f05133c89a/" + "gallery_11/" + photoFiles[index];
        }

        return filename;
    }

    /**
     * Sets entry photoIndex as wallpaper and does nothing when the feature is off. On API 9 and
     * later, or when WallpaperHelper asks for a chooser, it delegates to attachWallpaperImage;
     * only older devices write the asset directly to WallpaperManager here.
     */
    private void setAsWallpaper(int photoIndex) {
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
            attachWallpaperImage(photoIndex);
        } else {
            String path = getPhotoAssetPath(photoIndex);

            if (path != "") {
                try {
                    // Set before the write so the WALLPAPER_CHANGED broadcast that follows is
                    // answered with the success toast; cleared again if the write fails.
                    wallpaperSetInProgress = true;
                    InputStream inputStream = getResources().getAssets().open(path);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    try {
                        wallpaperManager.setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetInProgress = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves a copy of the photo to shared storage, looks up or creates its media-store row, and
     * offers the content URI to other apps through an ACTION_ATTACH_DATA chooser. The read and
     * write grant flags let the receiving app open that URI. If no app can handle the chooser,
     * WallpaperHelper's fallback is opened when it has one. Otherwise the asset is written
     * straight to WallpaperManager, as in setAsWallpaper.
     */
    private void attachWallpaperImage(int photoIndex) {
        if (!wallpaperEnabled) {
            return;
        }

        String path = getPhotoAssetPath(photoIndex);

        if (path != "") {
            // wallpaperEnabled is always true here because of the early return above, so the
            // copy is always saved under the name "wallpaper".
            Uri    uri  = saveWallpaperFile(photoIndex, wallpaperEnabled);
            File   file = new File(uri.getPath());
            Uri    mediaUri = findOrInsertMediaUri(this, file);
            Intent intent   = null;

            if (mediaUri != null) {
                intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent chooser = Intent.createChooser(intent,
                        getString(R.string.set_as_chooser_title));

                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();

                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    // Reached only when no activity can take the chooser intent.
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                    } else {
                        try {
                            if (path != "") {
                                try {
                                    wallpaperSetInProgress = true;
                                    InputStream inputStream      = getResources().getAssets().open(path);
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    try {
                                        wallpaperManager.setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException io) {
                                    wallpaperSetInProgress = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException ex) {
                            // Disregard
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the detail screen for the tapped photo, passing its position under index_position. The
     * class is loaded by name, so if it cannot be found the tap does nothing. CLEAR_TOP brings
     * back an existing instance lower in the stack, removing the screens above it.
     */
    @Override
    public final void onPhotoSelected(int position) {
        try {
            Class<?> targetClass;
            targetClass = Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899984_f05133c89a_Content");

            Intent intent;
            intent = new Intent(this, targetClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
            // Disregard
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899984_f05133c89a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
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
        return false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in PhotoViewHolder: the group id picks the action, 1 for
     * wallpaper and 3 for share, and the item id is the photo's adapter position. Items with id
     * -1, such as RecyclerView.NO_POSITION, and unknown groups go to the superclass; handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Code and position are stored before asking, because the answer arrives later
                    // in onRequestPermissionsResult.
                    permissionRequestCode = 2;
                    selectedItemId         = index;

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                        // If the user refused before, a dialog explains the need first; only its
                        // OK button sends the request, while Cancel just closes it.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                ActivityCompat.requestPermissions(
                                                        Photogallery_1594899984_f05133c89a.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        permissionRequestCode);
                                            }
                                        }
                                    };
                            new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create().show();
                        } else {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    permissionRequestCode);
                        }
                    } else {
                        // Permission is already held, so the wallpaper is set at once.
                        setAsWallpaper(selectedItemId);
                    }
                }
                break;

            // Group 2 is not added by onCreateContextMenu; it is accepted and consumed with no
            // action.
            case 2:
                break;

            case 3:
                Intent intent = null;

                if (shareEnabled) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    String path = getPhotoAssetPath(index);

                    if (path != "") {
                        // The URI path is the asset path under the app's file-asset provider
                        // authority; an empty asset name leaves intent null, so nothing starts.
                        Uri uri = Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + path);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        intent = Intent.createChooser(intent,
                                getString(R.string.share_using));
                    } else {
                        intent = null;
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Registers the wallpaper receiver, reads the theme, sets up the photo grid, then loads the ad
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, wallpaperChangedFilter);

        // -1 marks the theme as not yet read, so it is read only once per instance.
        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }
        setToolbarTitle(R.string.Photogallery_1594899984_f05133c89a_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            WindowManager wm;
            Display display;

            wm      = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();

            // Column width starts at a third of the shorter screen side, and the count is rounded
            // up so no column exceeds it. The width is then spread evenly. Example: 1000x1600
            // gives 333; 1000/333 is 3, but 1000/333.0 is just over 3, so there are 4 columns of
            // 250. A 1080x1920 screen keeps 3 columns of 360.
            columnWidth = Math.min(display.getWidth()  / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;

            if (columnCount < (double)display.getWidth() / (double)columnWidth) {
                columnCount += 1;
            }
            columnWidth = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            // layoutType is 1 in this class, so the grid branch runs; any other value falls back
            // to a single-column list.
            switch (layoutType) {
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets the final column width as its square thumbnail size and this
            // activity as its click listener.
            adapter = new PhotoIndexAdapter(this, columnWidth, this);

            if (layoutType == 1) {
                // Spacing between cells is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Removes the receiver registered in onCreate; the two calls must stay paired, since
     * unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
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
     * Only code 2, the wallpaper request, is handled here. It uses the position kept in
     * selectedItemId, and nothing happens if the user denies or the result arrays are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedItemId);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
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
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Adapter over the photo_index_files array, one thumbnail per entry. The activity uses the
     * same position as an index into the photo_files array, so the two arrays must line up entry
     * for entry.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        Resources resources = null;
        int photoListResId = R.array.Photogallery_1594899984_f05133c89a_photo_index_files;
        String[]   photoFiles    = null;

        private ImageCache imageLoader = null;
        private PhotoClickListener clickListener;

        private int thumbnailSize;

        public PhotoIndexAdapter(Context context, int size, PhotoClickListener listener) {
            super();

            inflater        = LayoutInflater.from(context);
            imageLoader     = ImageCache.getInstance(context);
            resources       = context.getResources();
            photoFiles      = resources.getStringArray(photoListResId);
            thumbnailSize   = size;
            clickListener   = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Binds the thumbnail for position. The view is tagged with the path it expects before the
         * cache is asked. When a drawable comes back right away it is shown and the tag cleared;
         * otherwise the view keeps the tag, and the ImageLoadTask built for it is what the cache
         * was given.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
            ImageView imageView;

            if (viewHolder != null) {
                imageView = viewHolder.thumbnail;

                if (imageView != null) {
                    String path = "Photogallery_1594899984_f05133c89a/" + "gallery_11/" + photoFiles[position];

                    ImageLoadTask task  = new ImageLoadTask(imageView, path);
                    imageView.setTag(path);

                    BitmapDrawable drawable  = imageLoader.getDrawable(path, task);

                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                        imageView.setTag(null);
                    }
                }
            }
        }

        /**
         * Inflates one grid entry per holder; the holder sizes its thumbnail and wires up the
         * click and menu listeners.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
            View itemView;
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(itemView, thumbnailSize, clickListener);
        }

        /**
         * Holds one grid cell and turns its taps and long presses into callbacks; a context menu
         * is attached only when wallpaper or sharing is enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PhotoClickListener clickListener;
            ImageView  thumbnail = null;

            public PhotoViewHolder(View photoView, int size,
                                   PhotoClickListener listener) {
                super(photoView);
                clickListener = listener;
                photoView.setOnClickListener(this);

                if (wallpaperEnabled || shareEnabled) {
                    photoView.setOnCreateContextMenuListener(this);
                }

                thumbnail = photoView.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // The thumbnail becomes a size by size square, size being the column width
                    // computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // Can be RecyclerView.NO_POSITION (-1) if the holder is no longer bound to a
                    // position; it is passed on unchanged.
                    int adapterPosition = getAdapterPosition();
                    clickListener.onPhotoSelected(adapterPosition);
                }
            }

            /**
             * Each item's id is the adapter position and its group the action, which
             * onContextItemSelected decodes: 1 for wallpaper, 3 for share.
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int adapterPosition = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1,
                            adapterPosition,
                            0,
                            R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3,
                            adapterPosition,
                            0,
                            R.string.photo_context_menu_share);
                }
            }

        }
    }
}
