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

public class Photogallery_1594899983_88ceb73c37 extends AndromoActivity
        implements PhotoClickListener {

  protected RecyclerView recyclerView;
  int permissionRequestCode;
  PhotoGridAdapter photoAdapter;
  protected RecyclerView.LayoutManager layoutManager;
  /**
   * -1 marks that the app theme has not been read yet.
   */
  int themeResId = -1;

  /**
   * Both flags are static and fixed once the class is loaded.
   */
  private static boolean wallpaperSupported = !FeatureFlags.isWallpaperDisabled();
  private static boolean shareSupported = true;

  private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

  private int pendingPhotoIndex;
  private int lastSelectedIndex = -1;
  private boolean wallpaperSetPending = false;
  private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();

  private int thumbnailSize = 0;
  private int spanCount = 0;
  // 0 = list, 1 = grid
  private int layoutMode = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
    // because unregistering a receiver that was never registered throws.
    registerReceiver(wallpaperChangeReceiver, wallpaperFilter);

    if (themeResId == -1) {
      themeResId = PreferenceReader.getThemeResId(this);
    }

    setToolbarTitle(R.string.Photogallery_1594899983_88ceb73c37_activity_title);

    recyclerView = findViewById(R.id.recycler);

    if (recyclerView != null) {
      // Calculate the span count and the thumbnail size for the grid
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A worked example for a 1080x1920 portrait screen: thumbnailSize is min(360, 640) = 360,
        // and spanCount is 1080 / 360 = 3. For a 1920x1080 landscape screen: thumbnailSize is
        // min(640, 360) = 360, and spanCount is 1920 / 360 = 5.
        thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
        spanCount = display.getWidth() / thumbnailSize;

        // Integer division truncates, so this rounds the column count up whenever the width is not
        // an exact multiple. In the landscape case, 5 < 5.33 gives 6 columns.
        if (spanCount < (double) display.getWidth() / thumbnailSize) {
          spanCount++;
        }

        // The cell size is recomputed from the final column count so spanCount cells never exceed
        // the width. In the landscape case, 1920 / 6 = 320.
        thumbnailSize = display.getWidth() / spanCount;

      recyclerView.setHasFixedSize(true);

      switch (layoutMode) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
        default:
          // Default to a list
          layoutManager = new LinearLayoutManager(this);
      }

      recyclerView.setLayoutManager(layoutManager);

      photoAdapter = new PhotoGridAdapter(this, thumbnailSize, this);

        if (layoutMode == 1) {
          // For grid layouts add spacing between items
          recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
        }

      recyclerView.setAdapter(photoAdapter);
    }

    // Load the inline ad into the content ad layout
    AdLoader.loadAd(this,
        findViewById(R.id.contentAdLayout));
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
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Unregisters the wallpaper change receiver.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unregister the wallpaper change receiver
    unregisterReceiver(wallpaperChangeReceiver);
  }

  /**
   * Reloads the inline ad after a delayed ad load.
   * @see AdLoader
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this,
        findViewById(R.id.contentAdLayout));
  }

  /**
   * @return true if a parent activity is reachable in this app.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * @see AndromoActivity#getParentClassNamesArray()
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray((R.array.activity_000_classes));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * @return the activity title used for analytics
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Photogallery_1594899983_88ceb73c37_activity_title);
  }

  /**
   * @return the activity type used for analytics
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  /**
   * @return the toolbar visibility setting for this activity
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * @return true if the window color must be customized
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Sets the content view for this Activity.
   * @see AndromoActivity#setContentView()
   */
  @Override
  protected void setContentView() {

    setContentView(R.layout.photo_index_main);
  }

  /**
   * BroadcastReceiver that handles feedback after setting a wallpaper.
   */
  final class WallpaperSetReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {

      // The toast only appears when this activity started the change. Wallpaper changes made
      // elsewhere arrive here too and are ignored.
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }

  /**
   * Static nested class, so it holds no reference to the activity beyond the listener it is given.
   */
  public static final class PhotoGridAdapter extends RecyclerView.Adapter {

    private PhotoClickListener clickListener;
    private ImageCache imageCache = null;
    private final LayoutInflater inflater;
    Resources resources;
    String[] photoFileNames;
    int photoListResId = R.array.Photogallery_1594899983_88ceb73c37_photo_index_files;
    private int thumbnailSize;

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                    implements View.OnClickListener, View.OnCreateContextMenuListener {

      ImageView thumbnailView = null;
      private PhotoClickListener clickListener;

      public PhotoViewHolder(View itemLayoutView, int thumbnailSize,
                             PhotoClickListener clickListener) {
        super(itemLayoutView);
        this.clickListener = clickListener;
        itemLayoutView.setOnClickListener(this);
        // Add a context menu if wallpaper or sharing is supported
        if (wallpaperSupported || shareSupported) {
          itemLayoutView.setOnCreateContextMenuListener(this);
        }

        // Get the image thumbnail
        thumbnailView = itemLayoutView.findViewById(R.id.thumbnail);

        // Set the view size for this entry
        if (thumbnailView != null) {
          // Square cells of the computed size, so spanCount of them fill the screen width in grid
          // mode.
          thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
        }
      }

      /**
       * Opens the photo at the clicked position.
       *
       * @param view The view that was clicked.
       */
      @Override
      public final void onClick(View view) {
        if (clickListener != null) {
          // Can be NO_POSITION (-1) while the item is being removed, and the value is passed on
          // unchanged.
          int position = getAdapterPosition();
          clickListener.onPhotoSelected(position);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View view,
                                      ContextMenu.ContextMenuInfo contextMenuInfo) {
        int photoIndex = getAdapterPosition();

        // Add menu item options depending on supported features
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperSupported) {
          // Group ids 1 (wallpaper) and 3 (share) must match the cases in onContextItemSelected.
          // The item id carries the 0-based photo index.
          menu.add(1, photoIndex, 0,
              R.string.photo_context_menu_wallpaper);
        }
        if (shareSupported) {
          menu.add(3, photoIndex, 0,
              R.string.photo_context_menu_share);
        }
      }
    }

    public PhotoGridAdapter(Context context,
                            int thumbnailSize, PhotoClickListener clickListener) {

      inflater = LayoutInflater.from(context);
      imageCache = ImageCache.getInstance(context);
      resources = context.getResources();
      photoFileNames = resources.getStringArray(photoListResId);
      this.thumbnailSize = thumbnailSize;
      this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
      return photoFileNames.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Create a new view
      View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.index_grid_entry, parent, false);

      return new PhotoViewHolder(view, thumbnailSize, clickListener);
    }

    /**
     * Binds the thumbnail of the photo at the given position.
     *
     * @param holder   The ViewHolder which should be updated.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

      if (photoHolder != null && photoHolder.thumbnailView != null) {

        // Thumbnails come from the photo_index_files array, but wallpaper and share use the same
        // adapter position to index photo_files. Both arrays must therefore keep the same length
        // and order.
        String thumbnail = "Photogallery_1594899983_88ceb73c37/gallery_6/" + photoFileNames[position];

        ImageLoadTask imageLoader = new ImageLoadTask(photoHolder.thumbnailView, thumbnail);
        // The tag is set before the cache lookup and cleared only on an in-memory hit. A view left
        // tagged had no cached drawable for this path when it was bound.
        photoHolder.thumbnailView.setTag(thumbnail);

        // Get the cached thumbnail, or start loading it
        BitmapDrawable image =
            imageCache.getDrawable(thumbnail, imageLoader);

        // Set the image if already in memory cache
        if (image != null) {
          photoHolder.thumbnailView.setImageDrawable(image);
          photoHolder.thumbnailView.setTag(null);
        }
      }
    }
  }

  /**
   * Helper method to set a photo as wallpaper at the specified index.
   *
   * @param photoIndex is the 0-based photo index to set as wallpaper
   */
  private void setPhotoAsWallpaper(int photoIndex) {

    if (wallpaperSupported) {
      // The wallpaper is written directly from the asset stream only on builds before API 9 when
      // no chooser is required. Every other case saves a copy and goes through a chooser.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
              !WallpaperHelper.useSetAsChooser()) {

        // The resource path for the asset
        String assetName = getPhotoAssetPath(photoIndex);

        // Set the selected photo as the wallpaper on the device
        if (assetName != "") {
          // Get a photo input stream from the assets
          try {
            // The flag is raised before setStream so the wallpaper-changed broadcast finds it set.
            // It is reset if the asset cannot be opened.
            wallpaperSetPending = true;
            InputStream assetInputStream = this.getResources().getAssets().open(
                assetName);
            try {
              WallpaperManager.getInstance(this).setStream(assetInputStream);
            } finally {
              assetInputStream.close();
            }
            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperSetPending = false;
            // Display an error to the user
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else {
        setPhotoViaChooser(photoIndex);
      }
    }
  }

  private void setPhotoViaChooser(int photoIndex) {

    if (wallpaperSupported) {
      // The resource path for the asset
      String assetName = getPhotoAssetPath(photoIndex);

      if (assetName != "") {
        // Save the photo to the device
        Uri photoFileUri = saveWallpaperImage(photoIndex, wallpaperSupported);

        // Get a media store uri for the saved photo
        Uri contentUri = getMediaStoreUri(this, new File(photoFileUri.getPath()));

        if (contentUri != null) {
          // Let the user pick an application to attach the photo to
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(contentUri, "image/*");
          intent.putExtra("mimeType", "image/*");
          // The grant flags let whichever app the user picks open the MediaStore content URI.
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          Intent chooserIntent = Intent.createChooser(intent,
              getString(R.string.set_as_chooser_title));
          chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          getActivityTitleForAnalytics();
          try {
            startActivity(chooserIntent);
          } catch (ActivityNotFoundException e) {

            // When no app handles ACTION_ATTACH_DATA, the helper's fallback takes priority.
            // Otherwise the wallpaper is written directly from the asset.
            if (WallpaperHelper.hasFallback()) {
              WallpaperHelper.openFallback(this);
              return;
            }
            try {
              if (assetName != "") {
                // Get a photo input stream from the assets
                try {
                  wallpaperSetPending = true;
                  InputStream assetInputStream = this.getResources().getAssets().open(
                      assetName);
                  try {
                    WallpaperManager.getInstance(this).setStream(assetInputStream);
                  } finally {
                    assetInputStream.close();
                  }
                  getActivityTitleForAnalytics();
                } catch (IOException ex) {
                  wallpaperSetPending = false;
                  // Display an error to the user
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                      .show();
                }
              }
            } catch (NullPointerException npe) {
              // Ignored
            }
          }
        }
      }
    }
  }

  /**
   * Gets a MediaStore URI for the local image file, inserting a new entry if the file
   * is not in the MediaStore yet.
   *
   * @param context
   * @param imageFile
   * @return Uri pointing to the image file, or null if the file does not exist
   */
  private static Uri getMediaStoreUri(final Context context, final File imageFile) {
    Uri photoUri;
    String absPath = imageFile.getAbsolutePath();
    ContentResolver contentResolver = context.getContentResolver();
    String where = MediaStore.Images.ImageColumns.DATA + "=? ";
    String[] whereParams = new String[] {
        absPath
    };
    // This looks up an existing MediaStore row by absolute file path. When no row exists and the
    // file is on disk, a row is inserted. If the file is missing, the result is null.
    Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {
            BaseColumns._ID
        }, where, whereParams, null);

    if (cursor != null && cursor.moveToFirst()) {
      // Get the existing image entry
      int imageId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
      photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          String.valueOf(imageId));
    } else if (imageFile.exists()) {
      // Create a media store entry
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.ImageColumns.DATA, absPath);

      photoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    } else {
      photoUri = null;
    }
    if (cursor != null) {
      cursor.close();
    }
    return photoUri;
  }

  /**
   * Returns the absolute file Uri for a file name that is not already in use. If a file
   * name is already in use, a unique sequence number will be appended before the extension.
   *
   * @param directory a directory
   * @param baseFileName a file name
   * @param extension a file extension
   *
   * @return the proposed Uri to use for this file
   */
  private static String buildUniqueFilePath(String directory, String baseFileName, String extension) {
    // Determine whether a file with the given name exists, and increment file count
    int fileCount = 0;
    String fileName = baseFileName + extension;
    File file = new File(directory, fileName);
    // Numbers are tried in sequence after the bare name. If wallpaper.jpg and wallpaper1.jpg
    // exist, the result is wallpaper2.jpg.
    while (file.exists()) {
      // Try adding an incremental sequence number until we find a unique name
      fileCount += 1;
      fileName = baseFileName + fileCount + extension;
      file = new File(directory, fileName);
    }

    return "file://" + directory + File.separator + fileName;
  }

  /**
   * Copies the contents of an asset resource file into the provided destination.
   *
   * @param imageAssetFd a source asset resource file
   * @param imageFile a destination file
   *
   * @throws IOException
   */
  private static void copyAssetToFile(AssetFileDescriptor imageAssetFd, File imageFile) throws IOException {

    // Read asset resource and write to destination file
    InputStream sourceInputStream = null;
    OutputStream destOutputStream = null;
    byte[] buffer = new byte[8192];
    try {
      sourceInputStream = new BufferedInputStream(imageAssetFd.createInputStream());
      destOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
      int read;
      // Copies in 8 KB chunks until read() returns -1 at end of stream.
      while ((read = sourceInputStream.read(buffer)) != -1) {
        destOutputStream.write(buffer, 0, read);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Streams are closed whether or not the copy succeeded. A close failure is rethrown like a
      // copy failure.
      try {
        if (sourceInputStream != null) {
          sourceInputStream.close();
        }
        if (destOutputStream != null) {
          destOutputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }

  }

  private Uri saveWallpaperImage(int photoIndex, boolean useWallpaperName) {

    Uri proposedUri = null;
    File photoFile = null;

    // Get the resource path of the asset to save
    String assetName = getPhotoAssetPath(photoIndex);

    if (assetName != "") {

      Uri uri = Uri.parse(assetName);
      if (uri != null) {

        String imageFileName = uri.getLastPathSegment();
        String extension = imageFileName.substring(imageFileName.lastIndexOf("."));
        String baseFileName = imageFileName;

        // The wallpaper flow always passes true, so a saved copy is named wallpaper plus the
        // asset's extension. For example, gallery_6/photo3.jpg becomes wallpaper.jpg, or
        // wallpaper1.jpg if that name is taken.
        if (useWallpaperName) {
          // Use the wallpaper naming convention when attaching a wallpaper
          if (imageFileName != null && !"".equals(imageFileName)) {
            extension = imageFileName.substring(imageFileName.lastIndexOf("."));
            baseFileName = "wallpaper";
          } else {
            baseFileName = "wallpaper";
            extension = ".jpg";
          }
        } else if (imageFileName == null || "".equals(imageFileName)) {
          baseFileName = "image";
          extension = ".jpg";
        }

        // Determine where to save the file
        File directoryFile;
        // API 8 and later use the public Pictures directory. Older builds build the same Pictures
        // path under external storage by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          directoryFile = new File(
              Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "Kamen R Wallpaper Series");
        } else {
          directoryFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
        }

        // Ensure that the output directory exists
        if (!directoryFile.exists()) {
          directoryFile.mkdirs();
        }
        String directory = directoryFile.getAbsolutePath();
        String filePath = null;
        if (directory != null) {
          filePath = buildUniqueFilePath(directory, baseFileName, extension);
        }

        if (filePath != null) {
          proposedUri = Uri.parse(filePath);
          if (proposedUri != null) {
            photoFile = new File(proposedUri.getPath());
          }
        }

        // Copy the asset to the device and let the media scanner pick it up
        if (photoFile != null) {
          try {
            AssetFileDescriptor fd = getResources().getAssets().openFd(assetName);
            copyAssetToFile(fd, photoFile);
            // The media scanner broadcast lets the saved file appear in the device's gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, proposedUri));
          } catch (IOException e) {
            e.printStackTrace();
            photoFile.delete();
          }
        }
      }
    }

    // Null when the photo has no asset name. Otherwise the file URI is returned even if the copy
    // failed.
    return proposedUri;
  }

  private String getPhotoAssetPath(int photoIndex) {
    String assetName;
    String[] photoFileNames = getResources().getStringArray(
        R.array.Photogallery_1594899983_88ceb73c37_photo_files);
    // photoIndex must be within the photo_files array. An empty entry maps to an empty name, which
    // callers treat as nothing to set or share.
    if (!"".equals(photoFileNames[photoIndex])) {
      assetName = "Photogallery_1594899983_88ceb73c37/gallery_6/" + photoFileNames[photoIndex];
    } else {
      assetName = "";
    }
    return assetName;
  }

  /**
   * Implements a click handler for the Photo Index thumbnail.
   *
   * @param photoIndex the photo index to display
   */
  @Override
  public final void onPhotoSelected(int photoIndex) {

    Class<?> viewActivityClass;
    try {
      // The detail screen is looked up by name. If the class is absent, the click does nothing.
      viewActivityClass =
          Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899983_88ceb73c37_Content");
    } catch (ClassNotFoundException e) {
      return;
    }

    final Intent intent = new Intent(this, viewActivityClass);
    // CLEAR_TOP reuses an existing detail screen in the task instead of stacking another one.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("index_position", photoIndex);
    ActivityLauncher.start(this, intent);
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
   * Handles the wallpaper and share items of the photo context menu.
   *
   * @param item The context menu item that was selected.
   * @return boolean Return true to consume this click and prevent others from
   * executing.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) for a holder that is no longer
    // bound. A menu item built from such a holder carries no photo and goes to the base class.
    if (item.getItemId() == -1) {
      return super.onContextItemSelected(item);
    }

    boolean status = true;
    switch (item.getGroupId()) {
      case 1:
        if (wallpaperSupported) {
          // Request code 2 is used both by the rationale dialog and by the direct request below.
          // It must match case 2 in onRequestPermissionsResult, or the wallpaper is never set
          // after the grant.
          permissionRequestCode = 2;
          // The index is kept in a field so the permission callback can resume with the same photo
          // after the system dialog.
          pendingPhotoIndex = item.getItemId();
          // Determine whether the permission is needed (API 23)
          if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              String rationale = getString(R.string.file_save_permission_request);
              DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  // Both dialog buttons share this listener. Only OK requests the permission, and
                  // Cancel leaves the action dropped.
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(Photogallery_1594899983_88ceb73c37.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                  }
                }
              };
              new AlertDialog.Builder(this).setMessage(rationale)
                  .setPositiveButton(android.R.string.ok, rationaleListener)
                  .setNegativeButton(android.R.string.cancel, rationaleListener)
                  .create().show();
              break;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            break;
          }
          setPhotoAsWallpaper(pendingPhotoIndex);
        }
        break;
      case 3:
        if (shareSupported) {
          // Invoke sharing of the current image
          Intent shareIntent = null;
          if (shareSupported) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String assetName;
            assetName = getPhotoAssetPath(
                item.getItemId());
            if (assetName != "") {
              shareIntent.putExtra(Intent.EXTRA_STREAM,
                  Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + assetName));
              shareIntent =
                  Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
              shareIntent = null;
            }
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // No menu item is ever added with group 2, so this case is never reached from this menu.
      case 2:
        break;
      default:
        status = super.onContextItemSelected(item);
    }
    return status;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 2:
        {
          // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setPhotoAsWallpaper(pendingPhotoIndex);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
