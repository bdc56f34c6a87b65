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

/**
 * Grid of photos shipped as assets; a tap opens the detail screen, and a long press offers
 * set-as-wallpaper and share.
 */
public class Photogallery_1594899984_181504f677 extends AndromoActivity implements PhotoClickListener {
    PhotoIndexAdapter photoAdapter;
    // The configured layout type
    private int layoutType = 1;
    // The view
    protected RecyclerView recyclerView;
    // The layout Manager
    protected RecyclerView.LayoutManager layoutManager;
    // The size of thumbnail we want to use (in px); this is calculated differently depending on the layout
    private int thumbnailSize = 0;
    // The number of columns in the view
    private int columnCount = 0;
    // The app theme, read once in onCreate
    int themeResId = -1;
    // Boolean to determine if the device has the ability to set wallpaper anyway
    private static boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
    // Boolean to determine if the device has the ability to share
    private static boolean canShare = true;
    // Fields used in requesting permissions
    int pendingRequestCode;
    private int pendingIndex = -1;
    private int pendingItemId;
    // To help back navigation
    private static AndromoActivity.ParentActivityResolver navigationHelper = new AndromoActivity.ParentActivityResolver();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String [] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1594899984_181504f677_activity_title);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    // Set up the wallpaper attached and return receiver
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private boolean wallpaperPending = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ----------------------------------------------------------------------
        //
        // Set up the wallpaper attached and return receiver
        //
        // ----------------------------------------------------------------------
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since a
        // receiver left registered leaks and unregistering one that was never registered throws.
        registerReceiver(wallpaperReceiver, filter);
        // Read the app theme once
        if ( themeResId == -1 ) { themeResId = PreferenceReader.getThemeResId(this); }
        // Set the title of the activity
        setToolbarTitle(R.string.Photogallery_1594899984_181504f677_activity_title);
        // ----------------------------------------------------------------------
        //
        // Set up the recycler view for displaying a list of photos
        //
        // ----------------------------------------------------------------------
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Get the window width and height
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Use a third of the smaller of width or height as the starting thumbnail size
            this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Now bulid the columns
            this.columnCount = display.getWidth() / thumbnailSize;
            // Round the column count up so the columns never get wider than the first guess; for a
            // 1000x1800 display the guess is 333, 1000/333 is 3 but 1000/333.0 is about 3.003, so
            // it becomes 4 columns.
            if (columnCount < display.getWidth() / (double) thumbnailSize) {
                this.columnCount += 1;
            }
            // Recalculate the thumbnailSize now we know how many columns to cope
            this.thumbnailSize = display.getWidth() / columnCount;
            // Set up the layout manager
            recyclerView.setHasFixedSize(true);
            // Type 0 and any unknown value give a list; type 1 gives a grid with the computed
            // column count.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            photoAdapter = new PhotoIndexAdapter(this, this.thumbnailSize, this);
            // Spacing is only added for the grid layout.
            if (layoutType == 1) {
                // Add decoration for dividers between list items
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(photoAdapter);
        }
        // Setup the ad layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        // Call parent
        super.onDestroy();
        // Destroy the wallpaper receiver
        unregisterReceiver(wallpaperReceiver);
    }
    // Pass clicks in the recycler view
    @Override
    public final void onPhotoSelected(int position) {
        try {
            // Look up the detail activity
            Class contentClass = Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899984_181504f677_Content");
            // Create the intent
            Intent intent = new Intent(this, contentClass);
            // CLEAR_TOP brings an existing detail screen to the front instead of stacking a second
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped position under this key.
            intent.putExtra("index_position", position);
            // Start the activity
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }
    // Context menu actions
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected item position
        final int groupId = item.getGroupId();
        // The item id carries the adapter position of the long-pressed photo and the group id
        // picks the action (1 wallpaper, 3 share), matching the menu.add calls in PhotoViewHolder;
        // -1 is the no-position value a holder reports once it has left the adapter.
        final int position = item.getItemId();
        // If the found position is not -1 then find the file
        if ( position != -1 ) {
            // Depending on the selected option, perform the action
            switch (groupId) {
                // Set as wallpaper
                case 1:
                    // Show the dialog box. // Check for the required permission first
                    if (canSetWallpaper == true) {
                        // Remember the item ID that we need to request permissions for
                        this.pendingRequestCode = 2;
                        // Keep the position in a field, because the permission dialog returns
                        // later through onRequestPermissionsResult, which reads it from here.
                        this.pendingItemId = position;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Photogallery_1594899984_181504f677.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            } else {
                                // This request code must stay 2, the value
                                // onRequestPermissionsResult checks and the value stored in
                                // pendingRequestCode for the rationale dialog.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // Apply the wallpaper
                            applyWallpaper(this.pendingItemId);
                        }
                    }
                    return true;
                case 2:
                    return true;
                // Share
                case 3:
                    if (canShare == true) {
                        Intent intent;
                        if (canShare == true) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String path = photoPath(position);
                            // Only photos with a file name can be shared; the asset path is
                            // appended to the provider's content Uri.
                            if (path != "") {
                                // The images are assets, so they are shared through the asset content provider
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/".concat(String.valueOf(path))));
                                intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        } else {
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is handed to the parent activity untouched.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Apply the wallpaper once the permission has been granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(this.pendingItemId);
        }
    }
    // Get the asset path of a photo, or an empty string if there is none
    private String photoPath(int position) {
        // The position from the grid indexes this array, so it must hold as many entries, in the
        // same order, as the thumbnail array the adapter displays.
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1594899984_181504f677_photo_files);
        if (!"".equals(photoFiles[position])) {
            return "Photogallery_1594899984_181504f677/gallery_8/" + photoFiles[position];
        }
        return "";
    }
    // Method used to apply the wallpaper
    private void applyWallpaper(int position) {
        if (canSetWallpaper == true) {
            // Only builds below API 9, where the helper also reports no chooser, stream the asset
            // straight into the wallpaper; all other builds copy the file and let the user pick a
            // target.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser() ) {
                // Get the asset path of the photo
                String path = photoPath(position);
                // Set the as wallpaper
                if (path != "") {
                    try {
                        // Raise the flag before setting the stream so the wallpaper-changed
                        // broadcast that follows is recognised as ours; a failed open clears it
                        // again so no success toast appears.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(path);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Let the user choose how to set the image
                chooseWallpaperTarget(position);
            }
        }
    }
    /**
     * Copies the photo to shared storage and offers it to any app that can set an image.
     */
    private void chooseWallpaperTarget(int position) {
        // Check if we can actually set the as
        if (canSetWallpaper == true) {
            // Get the asset path of the photo
            String path = photoPath(position);
            if (path != "") {
                // Save the image
                Uri savedFileUri = saveImageFile(position, canSetWallpaper);
                // Get the media store Uri
                Uri mediaUri = findMediaUri(this, new File(savedFileUri.getPath()));
                // Without a media store entry no chooser is offered and the call ends silently.
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant flags let whichever app the user chooses open the media store Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // We couldn't launch the chooser, so use the fallback if available, else set it directly
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                // Get the asset path of the photo
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(path);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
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
    }
    private Uri saveImageFile(int position, boolean setWallpaper) {
        // Start
        File destinationFile = null;
        Uri destinationUri = null;
        // Try to get the details
        String path = photoPath(position);
        if (path != "") {
            // Get the Uri
            Uri sourceUri = Uri.parse(path);
            if (sourceUri != null) {
                // Find the destination
                File destinationDirectory;
                // Get the file name
                String fileName = sourceUri.getLastPathSegment();
                // The extension keeps its leading dot, so "photo.jpg" gives ".jpg"; for a
                // wallpaper the name is replaced and the copy is saved as "wallpaper.jpg".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                if ( setWallpaper == true ) {
                    if ( fileName != null && ! "".equals(fileName) ) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if ( fileName == null || "".equals(fileName) ) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }
                // Set the preferred save location
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Get the pictures directory
                    destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
                } else {
                    destinationDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
                }
                // Does it exist
                if (destinationDirectory.exists() == false) {
                    destinationDirectory.mkdirs();
                }
                // Build the destination file
                String fullPath = destinationDirectory.getAbsolutePath();
                if (fullPath != null) {
                    fullPath = uniqueFileUri(fullPath, fileName, fileExtension);
                }
                // If the path has been set to this point build the file
                if (fullPath != null) {
                    // Get the destination Uri
                    destinationUri = Uri.parse(fullPath);
                    if (destinationUri != null) {
                        // Get the destination file
                        destinationFile = new File(destinationUri.getPath());
                    }
                }
            }
            // If there is a destination file we should get on and save it
            if (destinationFile != null) {
                try {
                    // Get the asset file descriptor
                    AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                    // Copy it to the external file
                    copyAsset(afd, destinationFile);
                    // Request that the file get scanned as soon as possible
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destinationUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    destinationFile.delete();
                }
            }
        }
        // Return the URI
        return destinationUri;
    }
    // Find the media store Uri of a file, inserting it if it is not there yet
    private static Uri findMediaUri(Context context, File mediaFile) {
        String filePath = mediaFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[] {filePath}, null);
        Uri mediaUri = null;
        // A row matching the absolute path is reused by its _ID; otherwise the file is inserted if
        // it is on disk, and null is returned when neither holds.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (mediaFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }
    private static String uniqueFileUri(String path, String fileName, String fileExtension) {
        // Start
        int uniqueFileCounter = 0;
        String uniqueName = fileName + fileExtension;
        String uniqueFileUri = "";
        // Loop around
        File previewFile = new File(path, uniqueName);
        // Existing files are never overwritten; a counter is put before the extension, giving
        // wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg and so on.
        while (previewFile.exists()) {
            uniqueFileCounter++;
            uniqueName = fileName + uniqueFileCounter + fileExtension;
            previewFile = new File(path, uniqueName);
        }
        // Get the URI
        uniqueFileUri = "file://" + path + File.separator + uniqueName;
        // Return it
        return uniqueFileUri;
    }
    private static void copyAsset(AssetFileDescriptor asset, File destinationFile) throws IOException {
        // Start
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // Start the copy
        try {
            byte[] b = new byte[8192];
            int r;
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            // read returns -1 at the end of the stream, and only the r bytes actually read are
            // written because the last chunk is usually shorter than the 8 KB buffer.
            while ((r = in.read(b)) != -1) {
                out.write(b, 0, r);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so saveImageFile's own handler sees the failure; the finally
            // block closes both streams either way, and closing the output stream flushes its
            // buffer.
            throw e;
        } finally {
            // Close the streams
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
     * Supplies one square thumbnail per entry of the index array, loaded through the shared image
     * cache.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private PhotoClickListener listener;
        // A helper for individual images
        private ImageCache imageCache = null;
        // Resources
        Resources resources;
        String [] photoFiles;
        /**
         * The thumbnail list; its length decides how many tiles the grid shows.
         */
        int fileListResId = R.array.Photogallery_1594899984_181504f677_photo_index_files;
        // Thumbnail size
        private int thumbSize;
        public PhotoIndexAdapter(Context context, int thumbSize, PhotoClickListener listener) {
            // Start
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            // Store the resources
            resources = context.getResources();
            // Get the image files
            photoFiles = resources.getStringArray(fileListResId);
            // Store the size
            this.thumbSize = thumbSize;
            // Try to store the listener
            this.listener = listener;
        }
        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Convert the holder
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            // Start
            if (photoHolder != null && photoHolder.thumbnail != null) {
                // Get the file path
                String path = "Photogallery_1594899984_181504f677/gallery_8/" + photoFiles[position];
                // Create a task to load it in
                ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, path);
                // The view is tagged with the path while its image loads, and the tag is cleared
                // when the cache can hand back a drawable at once.
                photoHolder.thumbnail.setTag(path);
                // Get the image bitmap from the cache
                final BitmapDrawable imageDrawable = imageCache.getDrawable(path, task);
                // Show on the imageview
                if (imageDrawable != null) {
                    photoHolder.thumbnail.setImageDrawable(imageDrawable);
                    photoHolder.thumbnail.setTag(null);
                }

            }
        }
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(itemView, thumbSize, listener);
        }
        /**
         * Forwards taps to the activity and builds the long-press menu for its photo.
         */
        public final static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            // The thumbnail view
            ImageView thumbnail = null;
            // The click listener
            private PhotoClickListener listener;
            public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener listener) {
                super(itemView);
                // If we have a listener then add a click click listener thing
                this.listener = listener;
                itemView.setOnClickListener(this);
                // If we need a context menu then add this
                if (canSetWallpaper == true || canShare == true) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                // Get the thumbnail
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Every tile is a square of the size worked out in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }
            @Override
            public final void onClick(View view) {
                // If we have a listener then call it
                if (listener != null) {
                    // The activity receives the adapter position, which may differ from the layout
                    // position while changes are animating.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
            }
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The index of the menu item
                int index = getAdapterPosition();
                // Start by setting the title
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // Group ids 1 and 3 must match the cases in onContextItemSelected; the adapter
                // position travels as the item id.
                if (canSetWallpaper == true) {
                    // Add the set as wallpaper option
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare == true) {
                    // Add the share option
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only react while one of our own set operations is outstanding; wallpaper changes
            // made elsewhere show nothing, and the flag is reset so one set shows one toast.
            if (wallpaperPending == true) {
                // Notify that the wallpaper has been set
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
