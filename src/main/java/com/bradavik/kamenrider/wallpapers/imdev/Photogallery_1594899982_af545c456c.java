/*
 * Shows a grid of photo thumbnails bundled as assets, opens a detail screen when one is tapped,
 * and offers a context menu to share a photo or set it as wallpaper. The adapter reads thumbnail
 * names from one string array, and the activity maps the same position to a full-size name from
 * another array. Both are paths inside one asset folder. Sharing hands a content URI to a send
 * chooser. Setting wallpaper either streams the asset straight to WallpaperManager, or copies it
 * into public Pictures, registers it with MediaStore and offers an attach-data chooser, after a
 * storage-permission check that carries the chosen position in pendingItemId.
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
 * Implements the click callback so the adapter's view holders can report taps back here. The
 * static flags below are read by the nested static holder, which has no reference to the activity.
 */
public class Photogallery_1594899982_af545c456c extends AndromoActivity implements PhotoClickListener {

    /** Share menu enabled flag */
    private static boolean shareEnabled = true;

    /** Wallpaper menu enabled flag */
    private static boolean wallpaperEnabled;

    /**
     * One helper is shared by every instance of this activity. isParentReachable passes it this
     * activity and a fixed key.
     */
    private static AndromoActivity.ParentActivityResolver sharedHelper = new AndromoActivity.ParentActivityResolver();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Assigned in onCreate from the layout. When no view with the recycler id exists, it stays
     * null and no grid is built.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreate with this activity as both context and click listener.
     */
    PhotoIndexAdapter adapter;
    /** Request code for the storage permission request */
    private static final int SET_WALLPAPER_ID = 2;
    /** The app theme, read once in onCreate */
    int themeResId = -1;
    /** Internal index of currently selected image */
    private int selectedIndex = -1;
    /** Flags that we are waiting for the wallpaper change */
    private boolean wallpaperPending = false;

    /** Edge length of a thumbnail in pixels */
    private int thumbnailSize = 0;
    /** Number of grid columns */
    private int columnCount = 0;
    /** Layout mode: 0 = list, 1 = grid */
    private int layoutMode = 1;

    /**
     * Set to 2, the value of SET_WALLPAPER_ID, just before the permission check. The rationale
     * dialog requests with this code, so onRequestPermissionsResult routes the answer to
     * setWallpaper.
     */
    int permissionRequestCode;

    // Item ID saved temporarily while waiting for permission request answer
    private int pendingItemId;

    /**
     * Loads the detail activity class by name. If the class cannot be found, the exception is
     * swallowed and the tap does nothing. CLEAR_TOP removes any activities above an existing
     * instance of that activity in the task, and index_position carries the adapter position.
     */
    @Override
    public final void onPhotoSelected(int position) {
        try {
            Class<?> contentActivityClass = Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899982_af545c456c_Content");
            Intent intent = new Intent(this, contentActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (final ClassNotFoundException exc) {
            // content activity not available
        }
    }

    /**
     * Photo index adapter for the RecyclerView.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ImageCache imageCache = null;
        /**
         * Thumbnail file names. The adapter position of a cell is later passed to getPhotoPath,
         * which reads full-size names from a separate array, so both arrays are indexed by the
         * same position.
         */
        int photoIndexArrayId = R.array.Photogallery_1594899982_af545c456c_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize;
        private PhotoClickListener clickListener;

        /**
         * Reads the name array once, so getItemCount is fixed for the adapter's lifetime.
         * thumbnailSize is the pixel edge computed in onCreate.
         */
        public PhotoIndexAdapter(final Context context, final int thumbnailSize, PhotoClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }


        /**
         * Holds the thumbnail view for one cell and forwards taps and context-menu requests using
         * the holder's current adapter position.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private PhotoClickListener clickListener;

            public ThumbnailViewHolder(View itemView, final int thumbnailSize, PhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context-menu listener is attached only when at least one entry would be
                // added, so with both flags off a long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                // If the inflated cell has no thumbnail view, no size is set here and
                // onBindViewHolder skips binding.
                if (thumbnail != null) {
                    // Forces each cell to a square of thumbnailSize by thumbnailSize pixels.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(final View v) {
                if (clickListener != null) {
                    // The position is read at click time rather than at bind time, so it reflects
                    // the item's current place in the adapter.
                    int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes the menu item id, which onContextItemSelected reads back as
                // the photo index. NO_POSITION (-1) is filtered out there.
                final int index = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group ids 1 and 3 are what onContextItemSelected switches on to choose
                    // wallpaper or share.
                    contextMenu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
            ThumbnailViewHolder holder = (ThumbnailViewHolder) baseHolder;
            if (holder != null && holder.thumbnail != null) {
                // Builds an asset-relative path. For example, a name a.jpg at this position gives
                // the gallery folder, then gallery_5, then a.jpg.
                String imagePath = "Photogallery_1594899982_af545c456c/gallery_5" + "/" + photoFiles[position];
                final ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, imagePath);
                // The tag is set to the path before the cache lookup and cleared on a cache hit. A
                // non-null tag after binding therefore means the drawable did not come from the
                // cache in this bind.
                holder.thumbnail.setTag(imagePath);
                // The cache returns a drawable it already holds, or null. loadTask is passed along
                // with the path, and on null this method leaves the view unchanged.
                final BitmapDrawable cachedImage = imageCache.getDrawable(imagePath, loadTask);
                if (cachedImage != null) {
                    holder.thumbnail.setImageDrawable(cachedImage);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
            // Inflates with the parent's context and attachToRoot false, so RecyclerView can
            // attach the view itself.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            return new ThumbnailViewHolder(itemView, thumbnailSize, clickListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return this.getString(R.string.Photogallery_1594899982_af545c456c_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * Copy given asset to file in external storage and make it visible when scanning.
     *
     * @param index       Index of the photo
     * @param isWallpaper Whether the copy is named as a wallpaper
     * @return Target URL
     */
    private Uri copyToPictures(final int index, boolean isWallpaper) {

        // Empty when the photo_files entry at index is empty, in which case the method returns
        // null.
        String assetUrl = getPhotoPath(index);
        String imagePath = "";
        String imageName = "";
        Uri imageUri = null;
        String fileOutName = null;
        File fileOut = null;

        if (assetUrl != "") {
            imagePath = assetUrl;
            imageUri = Uri.parse(imagePath);
            if (imageUri != null) {

                // For an asset path the last segment is the file name. For example,
                // gallery_5/a.png gives a.png, and ext becomes .png.
                imageName = imageUri.getLastPathSegment();
                String ext = null;
                ext = imageName.substring(imageName.lastIndexOf("."));
                // Wallpaper copies use the base name wallpaper, so repeated saves yield
                // wallpaper.png, wallpaper1.png and so on. Other copies use the asset file name as
                // the base.
                if (isWallpaper) {
                    fileOutName = "wallpaper";
                    if (imageName == null || "".equals(imageName)) {
                        fileOutName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = imageName.substring(imageName.lastIndexOf("."));
                    }
                } else {
                    fileOutName = imageName;
                    if (imageName == null || "".equals(imageName)) {
                        fileOutName = "image";
                        ext = ".jpg";
                    } else {
                        ext = imageName.substring(imageName.lastIndexOf("."));
                    }
                }
                final File dir;
                // Uses the public Pictures directory API from FROYO on, and otherwise builds a
                // Pictures path under the external storage root. Both end in the same fixed album
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Kamen R Wallpaper Series");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Kamen R Wallpaper Series");
                }
                // Creates the album folder and any missing parents before the first copy.
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                String externalFilePath = dir.getAbsolutePath();

                if (externalFilePath != null) {
                    externalFilePath = uniqueFilePath(externalFilePath, fileOutName, ext);
                }

                if (externalFilePath != null) {
                    imagePath = externalFilePath;
                    imageUri = Uri.parse(imagePath);
                    if (imageUri != null) {
                        fileOut = new File(imageUri.getPath());
                    }
                } else {
                    imageUri = null;
                }


                // The media scan runs only after a successful copy. On an IOException a partial
                // copy is removed and the URI is still returned, so the caller may get a path
                // whose file was never written.
                if (fileOut != null) {
                    try {
                        final AssetManager assets = getResources().getAssets();
                        // openFd works only for assets stored uncompressed. Otherwise it throws an
                        // IOException, which lands in the catch below.
                        final AssetFileDescriptor assetFd = assets.openFd(assetUrl);
                        copyAssetToFile(assetFd, fileOut);
                        // The scan broadcast is asynchronous, so a MediaStore query right after it
                        // may still find no row. findOrInsertMediaUri handles that case by
                        // inserting one.
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        fileOut.delete();
                    }
                }
                return imageUri;
            }
        }
        return null;
    }

    /**
     * Try to find the scanned image file in media content provider. If not found then try to create a new entry for it.
     *
     * @param context    Context
     * @param targetFile The saved image file
     * @return URI to either found or inserted media URI
     */
    private static Uri findOrInsertMediaUri(final Context context, final File targetFile) {
        // find media uri

        String path = targetFile.getAbsolutePath();

        // Looks up the row whose DATA column equals the absolute path, projecting only _ID.
        Cursor mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{path}, null);

        try {
            if (mediaCursor != null && mediaCursor.moveToFirst()) {
                int idIndex = mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int id = mediaCursor.getInt(idIndex);
                // For example, _ID 42 gives EXTERNAL_CONTENT_URI with /42 appended.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else {
                // With no row yet, a row holding only the path is inserted, but only if the file
                // exists. Otherwise null is returned, and setWallpaperViaChooser then starts no
                // chooser.
                if (targetFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, path);
                    return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    return null;
                }
            }
        } finally {
            // Runs for every return above, so the cursor is closed whichever branch returns.
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
    }

    /**
     * Return unique file path.
     *
     * @param outFileDir  Target directory
     * @param outFileName Base file name
     * @param ext         File extension
     * @return Unique file URL.
     */
    private static String uniqueFilePath(final String outFileDir, final String outFileName, final String ext) {
        String finalOutputFilePath = "";
        String finalOutputFileName = "";
        File file;

        StringBuilder sb = new StringBuilder();
        // Tries the plain name first, then appends a counter starting at 1. For example, with
        // photo and .jpg, if photo.jpg and photo1.jpg both exist, the loop stops at photo2.jpg.
        sb.append(outFileName).append(ext);

        finalOutputFileName = sb.toString();

        file = new File(outFileDir, finalOutputFileName);

        int i = 0;
        // Only existence is checked, so a file created between this check and the copy is not
        // detected.
        while (file.exists()) {
            i++;
            StringBuilder sbFor = new StringBuilder();
            sbFor.append(outFileName).append(i).append(ext);
            finalOutputFileName = sbFor.toString();

            file = new File(outFileDir, finalOutputFileName);
        }

        StringBuilder sbFilePath = new StringBuilder();
        sbFilePath.append("file://").append(outFileDir).append(File.separator).append(finalOutputFileName);

        finalOutputFilePath = sbFilePath.toString();

        return finalOutputFilePath;
    }

    /**
     * Copy asset file to external file.
     *
     * @param assetFd Asset File descriptor.
     * @param file    File to copy to.
     * @throws IOException If IO failed.
     */
    private static void copyAssetToFile(final AssetFileDescriptor assetFd, final File file) throws IOException {
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            // Copies in 8192-byte chunks.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));

            int bytesRead;
            while (true) {
                bytesRead = in.read(buffer);
                // -1 marks the end of the stream. A read may return fewer bytes than the buffer
                // holds, so only bytesRead bytes are written.
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after printing, so copyToPictures' catch deletes the partial file.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    // Closing the buffered output flushes any remaining bytes. A failure while
                    // closing is also rethrown.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps an adapter position to the full-size asset path from the photo_files array, or to an
     * empty string for an empty entry. A position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(final int position) {
        String photoFileName = "";
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1594899982_af545c456c_photo_files);
        if (!"".equals(photoFiles[position])) {
            photoFileName = "Photogallery_1594899982_af545c456c/gallery_5" + "/" + photoFiles[position];
            return photoFileName;
        } else {
            return "";
        }

    }


    /**
     * Receiver that will get broadcast after wallpaper change and notify user that the wallpaper was set successfully.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        /**
         * Receives every wallpaper-change broadcast while registered. The toast appears only when
         * this activity set wallpaperPending, and clearing the flag keeps a later unrelated change
         * silent.
         */
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /** Wallpaper change notification receiver */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    @SuppressWarnings("deprecation") // getDefaultDisplay() deprecation in API level 13. But it is needed for
    // calculating thumbnail size in older android versions so just suppress deprecation.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        this.registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        // -1 means the theme has not been read yet, so it is read only once per
        // instance.
        if (themeResId == -1) {
            themeResId = PreferenceReader.getThemeResId(this);
        }

        setToolbarTitle(R.string.Photogallery_1594899982_af545c456c_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display displayDevice = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Takes a third of the shorter screen side. For example, 1920x1080 in landscape gives
            // min(640, 360) = 360.
            thumbnailSize = Math.min(displayDevice.getWidth() / 3, displayDevice.getHeight() / 3);

            // Rounds the column count up. 1920 / 360 = 5 by integer division, and 5 < 5.33, so it
            // becomes 6.
            columnCount = displayDevice.getWidth() / thumbnailSize;
            if ((double) columnCount < displayDevice.getWidth() / ((double) thumbnailSize)) {
                columnCount += 1;
            }

            // Recalculate thumbnail size
            thumbnailSize = displayDevice.getWidth() / columnCount;
            // Adapter changes do not resize the RecyclerView itself, which setHasFixedSize lets it
            // rely on.
            recyclerView.setHasFixedSize(true);

            // layoutMode starts at 1, which gives a grid. A value of 0, or any other value, gives
            // a vertical list.
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoIndexAdapter(this, thumbnailSize, this);

            if (layoutMode == 1) {
                // Spacing is added only for the grid, with 4.0F passed as the spacing amount.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter); // Assign the adapter to the recycler view
        }

        // Loads an ad into the contentAdLayout container if the layout has one.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * These overrides pass straight through, so behaviour is the superclass's.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the superclass's delayed-ad handling, loads the ad again into the same container that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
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
    protected void setContentView() {
        // Layout for this screen, in which onCreate looks up recycler and contentAdLayout by id.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the adapter position stored by onCreateContextMenu. -1 (NO_POSITION)
        // skips the switch and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Set wallpaper
                    if (wallpaperEnabled) {
                        /*
                        Check for runtime permission
                        */
                        permissionRequestCode = 2;
                        pendingItemId = index;

                        // Write-storage permission is checked before any wallpaper work, because
                        // the chooser path copies the image into public Pictures.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                           /*
                           Permission not granted, Check if we should show request permission rationale
                            */
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            /*
                           If permission denied previously, Show rationale message and request permission
                           */
                                final String message = getString(R.string.file_save_permission_request);

                                // Both dialog buttons share this listener. Only OK requests the
                                // permission; Cancel closes the dialog and no wallpaper is set.
                                final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Photogallery_1594899982_af545c456c.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        }
                                    }
                                };
                                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                                dialogBuilder.setMessage(message);
                                dialogBuilder.setPositiveButton(android.R.string.ok, buttonListener);
                                dialogBuilder.setNegativeButton(android.R.string.cancel, buttonListener);

                                dialogBuilder.create().show();
                            } else // just request permission
                            {
                                // Uses the literal 2, the same value as SET_WALLPAPER_ID and
                                // permissionRequestCode.
                                ActivityCompat.requestPermissions(Photogallery_1594899982_af545c456c.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else //permission already granted, just save wallpaper
                        {
                            setWallpaper(pendingItemId);
                        }
                    }
                    // Returns true even when wallpaper is disabled, so the menu item still counts
                    // as handled.
                    return true;
                // Group 2 is consumed with no action; onCreateContextMenu adds no items in that
                // group.
                case 2:
                    return true;
                case 3: // Share
                    if (shareEnabled) {
                        shareImage(index);
                    }
                    return true;
                // Any other group falls through to the superclass.
                default:

            }
        }
        return super.onContextItemSelected(item);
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
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set wallpaper.
     */
    private void setWallpaper(final int index) {
        if (wallpaperEnabled) {
            // Streams directly only on devices below GINGERBREAD that do not opt into the chooser.
            // Every other case goes through setWallpaperViaChooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
                final String assetUrl = getPhotoPath(index);
                if (assetUrl != "") {
                    try {
                        // Set before setStream so that the change broadcast it triggers finds the
                        // flag and shows the success toast. The catch resets it on failure.
                        wallpaperPending = true;
                        final InputStream is = getResources().getAssets().open(assetUrl);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // The stream is closed whether setStream succeeds or throws.
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (final IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Photogallery_1594899982_af545c456c.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setWallpaperViaChooser(index);
            }
        }
    }

    /**
     * Set Wallpaper via intent chooser.
     */
    private void setWallpaperViaChooser(final int index) {
        if (wallpaperEnabled) {
            String assetUrl = "";
            Uri wallpaperUri = null;

            assetUrl = getPhotoPath(index);

            if (assetUrl != "") {
                // Copies the asset to public Pictures. wallpaperEnabled is true here, so
                // isWallpaper is true and the base name is wallpaper.
                File targetFile = new File(copyToPictures(index, wallpaperEnabled).getPath());

                wallpaperUri = findOrInsertMediaUri(this, targetFile);
                if (wallpaperUri != null) {
                    // ACTION_ATTACH_DATA with an image MIME type lets the user choose which app
                    // should use the image.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(wallpaperUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant flags give the chosen app access to the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final String title = getString(R.string.set_as_chooser_title);

                    Intent chooser = Intent.createChooser(intent, title);
                    // NEW_TASK starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException exc) {
                        // With no app able to take the image, the helper's fallback is used if it
                        // has one. Otherwise the asset is streamed straight to WallpaperManager,
                        // as in setWallpaper.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.openFallback(this);
                        } else {
                            try {
                                if (assetUrl != "") {
                                    // Same pending-flag handling as setWallpaper, so the receiver
                                    // toasts on success.
                                    wallpaperPending = true;
                                    final InputStream is = getResources().getAssets().open(assetUrl);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    getActivityTitleForAnalytics();
                                }
                            } catch (final IOException e) {
                                wallpaperPending = false;
                                Toast.makeText(Photogallery_1594899982_af545c456c.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Share image.
     *
     * @param index Index of image.
     */
    private void shareImage(final int index) {
        Intent intentToShow = null;
        if (shareEnabled) {

            // Declares JPEG content for the send chooser.
            intentToShow = new Intent(Intent.ACTION_SEND);
            intentToShow.setType("image/jpeg");
            String assetUrl = getPhotoPath(index);
            if (assetUrl != "") {
                intentToShow.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + assetUrl));
                intentToShow = Intent.createChooser(intentToShow, getString(R.string.share_using));
            } else {
                // An empty photo entry leaves nothing to share, so no activity is started.
                intentToShow = null;
            }
        }
        if (intentToShow != null) {
            startActivity(intentToShow);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_WALLPAPER_ID:
                // An empty grantResults means the request was interrupted. Only an explicit grant
                // continues with the saved pendingItemId, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pendingItemId);
                }
                break;
            default:
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
