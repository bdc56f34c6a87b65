/*
 * Shows gallery thumbnails listed in a string-array resource in a grid and lets the user open one
 * in a detail activity or, by long-press, set it as wallpaper or share it. PhotoIndexAdapter turns
 * each array entry into an asset path and asks the shared ImageCache for a drawable, while
 * ThumbnailViewHolder forwards taps to onPhotoSelected and builds the context menu whose group id
 * picks the action. A wallpaper request first checks the storage permission, then either copies
 * the asset into the public Pictures folder, registers it with the media store and offers a "set
 * as" chooser, or streams the asset straight into WallpaperManager. The wallpaperPending flag is
 * shared by those paths and by a broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, that shows a success toast once per pending set.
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

public class Photogallery_1594899984_fe4b4d5aad extends AndromoActivity implements PhotoClickListener {

	/**
	 * Read once when the class loads; it gates the wallpaper menu item and every wallpaper path
	 * below, so each of them rechecks it rather than trusting the menu.
	 */
	private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Together with wallpaperEnabled this decides whether a holder registers a context menu
	 * listener at all.
	 */
	private static boolean shareEnabled = true;
	
	/**
	 * One resolver is shared by every instance of this activity because the field is static.
	 */
	private static ParentActivityResolver reachabilityChecker = new ParentActivityResolver();
	
	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated entirely to the resolver with the key
		// "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities come from a resource array, so changing navigation means
		// editing that array, not this method.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Item count equals the length of the thumbnail index array, and the same position is later
	 * used by getAssetPath to index a second array of full photo files, so both arrays must list
	 * the photos in the same order and length.
	 */
	public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;

        private int thumbSize;
        private ImageCache imageCache = null;

        private PhotoClickListener listener;

        /**
         * Entries are file names relative to the gallery asset folder, not full paths;
         * onBindViewHolder adds the folder prefix.
         */
        int indexFilesResId = R.array.Photogallery_1594899984_fe4b4d5aad_photo_index_files;

        /**
         * photoSize is the side in pixels of each square thumbnail; onCreate passes the computed
         * column width.
         */
        public PhotoIndexAdapter(Context context, int photoSize, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(indexFilesResId);
            this.thumbSize = photoSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            ThumbnailViewHolder holder = (ThumbnailViewHolder) viewHolder;

            if (holder != null && holder.thumbnail != null) {
                // For an entry "a.jpg" this builds
                // "Photogallery_1594899984_fe4b4d5aad/gallery_10/a.jpg", the same folder prefix
                // getAssetPath uses.
                String thisPhotoFile = "Photogallery_1594899984_fe4b4d5aad" + "/" + "gallery_10" + "/" + photoFiles[position];

                ImageLoadTask task = new ImageLoadTask(holder.thumbnail, thisPhotoFile);
                // The tag records which path this reused view is waiting for; the load task and
                // the path are both handed to the cache.
                holder.thumbnail.setTag(thisPhotoFile);

                BitmapDrawable loadedPhoto = imageCache.getDrawable(thisPhotoFile, task);
                // On an immediate cache hit the drawable is shown at once and the tag cleared;
                // otherwise the view keeps the tag and the task was handed to the cache.
                if (loadedPhoto != null) {
                    holder.thumbnail.setImageDrawable(loadedPhoto);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because the RecyclerView attaches the row itself; passing true
            // would add it twice.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(view, thumbSize, this.listener);
        }

        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public ThumbnailViewHolder(View v, int thumbSize, PhotoClickListener listener) {
                super(v);
                this.listener = listener;
                v.setOnClickListener(this);

                // Registering the listener only when an action is enabled avoids a long-press that
                // opens a menu with nothing but a header.
                if (wallpaperEnabled || shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }
                thumbnail = v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // The thumbnail is forced to a square of thumbSize by thumbSize pixels so
                    // every grid cell matches the column width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View v) {

                if (listener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION if the row is being
                    // changed; it is passed on unchanged.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    // The item id carries the adapter position and the group id carries the
                    // action, Menu.FIRST for wallpaper and Menu.FIRST + 2 for share, which
                    // onContextItemSelected decodes.
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }

        }

    }

	/**
	 * Both values are computed in onCreate from the display size before the adapter is built.
	 */
	private int columnWidth = 0;
	private int columnCount = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered here and unregistered in onDestroy; WallpaperSetReceiver reads
        // wallpaperPending to decide whether to toast.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter);
        
        // The theme is read only while the field still holds its -1 default.
        if (themeResId == -1) {
        	themeResId = PreferenceReader.getThemeResId(this);
        }
        
        setToolbarTitle(R.string.Photogallery_1594899984_fe4b4d5aad_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView!=null) {
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The first guess is a third of the shorter screen side; on 1080x1920 that is min(360,
            // 640) = 360.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;
            // Rounds the column count up when the guess does not divide the width; on 1920x1080
            // the guess is 360, 1920 / 360 = 5 but 5.33 > 5, so the count becomes 6.
            if (columnCount < (display.getWidth() / (double)columnWidth)) columnCount++;
            // Width then shrinks so the columns fill the screen exactly: 1920 / 6 = 320 in
            // landscape, 1080 / 3 = 360 in portrait.
            columnWidth = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            // layoutMode starts as LAYOUT_GRID and nothing here reassigns it, so the grid branch
            // is the one taken.
            switch (layoutMode) {
                case LAYOUT_GRID:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                case LAYOUT_LIST:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            // Passing columnWidth as the thumbnail size makes each square thumbnail fill one grid
            // column.
            adapter = new PhotoIndexAdapter(this, columnWidth, this);
            if (layoutMode == LAYOUT_GRID) {
                // Spacing is added only in grid mode, where thumbnails sit side by side.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(adapter);
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad when the superclass calls it later.
        AdLoader.loadAd(this, adLayout);
    
    }

    /** Adapter for the RecycleView of thumbnail photos **/
    PhotoIndexAdapter adapter;

    /** The (optional) Recycler View where the thumbnails are displayed **/
    protected RecyclerView recyclerView;

    /** The layout to use for the RecyclerView **/
    protected RecyclerView.LayoutManager layoutManager;

    /** Layout as a Grid **/
    private static final int LAYOUT_GRID = 1;
    /** Layout as a List **/
    private static final int LAYOUT_LIST = 0;

    /** Layout of photos in the index **/
    private int layoutMode = LAYOUT_GRID;

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; without it the activity's receiver would
        // stay registered after destruction.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
	@Override
	public final void onPhotoSelected(int position) {
		Class<?> detailClass;
		try {
			// The detail screen is found by name, the package plus the gallery name plus
			// "_Content"; if no such class exists the tap is silently ignored.
			detailClass = Class.forName("com.bradavik.kamenrider.wallpapers.imdev" + "." + "Photogallery_1594899984_fe4b4d5aad" + "_Content");
		} catch (ClassNotFoundException e) {
			return;
		}
        Intent intent = new Intent(this, detailClass); // Currently this = the activity where the click took place;
        // CLEAR_TOP reuses an existing detail activity in the task instead of stacking another;
        // the extra carries the tapped position.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("index_position", position);
        ActivityLauncher.start(this, intent);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // An item id of -1 means the holder had no resolved position, so the event is left to the
        // superclass.
        if (index==-1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (wallpaperEnabled) {
                    // The request code and position are stored so onRequestPermissionsResult,
                    // which runs asynchronously, can finish the same wallpaper request; 2 is the
                    // code its switch handles.
                    permissionRequestCode = 2;
                    pendingPosition = index;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        setWallpaper(pendingPosition);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String rationale = getString(R.string.file_save_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Photogallery_1594899984_fe4b4d5aad.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                }
                            }
                        };

                        new AlertDialog.Builder(this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .create().show();
                    } else {
                        // Uses the literal 2, the same code stored in permissionRequestCode and
                        // handled in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                }
                return true;
            // This group is consumed with no action.
            case Menu.FIRST + 1:
                return true;
            case Menu.FIRST + 2:
                Intent shareIntent = null;
                if (shareEnabled) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");

                    // The share stream is a content URI on the app's own FileAssetProvider
                    // authority followed by the asset path, always typed image/jpeg.
                    String assetPath = getAssetPath(index);

                    if (assetPath != "") {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + assetPath));
                        // Wrapping in a chooser lets the user pick the target app each time.
                        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    } else {
                        shareIntent = null;
                    }
                }
                if (shareIntent!=null) startActivity(shareIntent);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Position remembered while a storage permission request is outstanding.
     */
    private int pendingPosition;

    int permissionRequestCode;

    /**
     * Set just before a wallpaper is applied and cleared by the receiver or on failure, so only
     * wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty grantResults array means the request was cancelled, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pendingPosition);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    private void setWallpaper(int position) {
        if (wallpaperEnabled) {
            // On any release newer than FROYO, or when WallpaperHelper asks for it, the chooser
            // path is used; the direct WallpaperManager stream runs only otherwise.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO || WallpaperHelper.useSetAsChooser()) {
                launchSetAsIntent(position);
            } else {
                String assetPath = getAssetPath(position);
                if (assetPath == "") return;
                try {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast finds it
                    // true; reset in the catch so a failure leaves no toast pending.
                    wallpaperPending = true;
                    InputStream stream = getResources().getAssets().open(assetPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    try {
                        wm.setStream(stream);
                    } finally {
                        // Closing in finally releases the asset stream whether or not setStream
                        // throws.
                        stream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns "" when the photo-files entry at this position is empty, otherwise the gallery
     * folder prefix plus the entry; position must be a valid index into that array.
     */
    private String getAssetPath(int position) {
        String assetPath = "";
        String[] assetsArray = getResources().getStringArray(R.array.Photogallery_1594899984_fe4b4d5aad_photo_files);
        if (!"".equals(assetsArray[position])) {
            assetPath = "Photogallery_1594899984_fe4b4d5aad" + "/" + "gallery_10" + "/" + assetsArray[position];
        }
        return assetPath;
    }

    /**
     * Copies the asset into the public Pictures folder, resolves a media store URI for the copy
     * and offers ACTION_ATTACH_DATA through a chooser; if no app can handle it, a WallpaperHelper
     * fallback or a direct WallpaperManager stream is used.
     */
    private void launchSetAsIntent(int position) {
        if (wallpaperEnabled) {
            String assetPath = getAssetPath(position);
            if (assetPath == "") return;
            Uri uri = null;
            uri = copyAssetToPictures(position, wallpaperEnabled);
            File imageFile = new File(uri.getPath());

            // ACTION_ATTACH_DATA is given a media store content URI for the copied file rather
            // than its file path.
            Uri wallpaperUri = findOrInsertMediaUri(this, imageFile);

            if (wallpaperUri!=null) {
                String mimeType = "image/*";
                Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                wallpaperIntent.setDataAndType(wallpaperUri, mimeType);
                wallpaperIntent.putExtra("mimeType", mimeType);
                // The read and write grants let the chosen app open the media store URI.
                wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                // NEW_TASK is added to the chooser so the selected app starts in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                    } else {
                        try {
                            if (assetPath != "") {
                                try {
                                    // Same direct-stream steps as setWallpaper, with
                                    // wallpaperPending raised first and cleared if reading the
                                    // asset fails.
                                    wallpaperPending = true;
                                    InputStream stream = getResources().getAssets().open(assetPath);
                                    WallpaperManager wm = WallpaperManager.getInstance(Photogallery_1594899984_fe4b4d5aad.this);
                                    try {
                                        wm.setStream(stream);
                                    } finally {
                                        stream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e1) {
                                    wallpaperPending = false;
                                    Toast.makeText(Photogallery_1594899984_fe4b4d5aad.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e1) {
                            // Ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up a media store row whose DATA column equals the file's absolute path and returns its
     * content URI; with no match it returns null if the file is missing, or inserts a row holding
     * only that path and returns the new URI.
     */
    private static Uri findOrInsertMediaUri( Context ctx,
                                             File imageFile ) {
        String absolutePath = imageFile.getAbsolutePath();
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { absolutePath }, null );
        try {
            if ( c != null && c.moveToFirst() ) {
                int id = c.getInt( c.getColumnIndex( MediaStore.Images.Media._ID ) );
                return Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id) );
            }
            if ( !imageFile.exists() )
                return null;
            ContentValues values = new ContentValues();
            values.put( MediaStore.Images.Media.DATA, absolutePath );
            return cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private Uri copyAssetToPictures(int position, boolean forWallpaper) {

        Uri uri = null;

        String assetPath = getAssetPath(position);
        if (assetPath == "") return null;
        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null) return null;

        File f = null;
        String fileName = assetUri!=null?assetUri.getLastPathSegment():"";
        String postfix = ".jpg";
        String prefix = "image";
        // The extension comes from the text after the last dot in the asset's last path segment,
        // so "a.jpg" gives ".jpg".
        if (fileName!=null) postfix = fileName.substring(fileName.lastIndexOf("."));
        // For wallpaper copies the base name is always "wallpaper", so the first copy is
        // wallpaper.jpg, the next wallpaper1.jpg and so on.
        if (forWallpaper) {
            if (fileName!=null && !"".equals(fileName)) {
                postfix = fileName.substring(fileName.lastIndexOf("."));
                prefix = "wallpaper";
            } else {
                prefix = "wallpaper";
            }
        } else 	if (fileName!=null && !"".equals(fileName)) {
            prefix = fileName;
        }

        File path = null;
        // The public Pictures directory is used from FROYO on; older releases build the same
        // folder from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
        } else  {
            path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
        }
        // Creates the folder, with any missing parents, on first use.
        if (!path.exists()) path.mkdirs();
        String fullFileName = path.getAbsolutePath();
        if (fullFileName != null) fullFileName = uniqueFileName(fullFileName, prefix, postfix);

        if (fullFileName != null) {
            uri = Uri.parse(fullFileName);
            if (uri!=null) f = new File(uri.getPath());
        }

        if (f!=null) {
            try {
                // Copies straight from the asset descriptor; if copying fails the partly written
                // file is deleted, but the URI built above is still returned.
                copyStream(getResources().getAssets().openFd(assetPath), f);

                // The media scanner broadcast asks Android to index the new file so other apps can
                // find it.
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScannerIntent.setData(uri);
                this.sendBroadcast(mediaScannerIntent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                f.delete();
            }
        }

        return uri;
    }



    private static String uniqueFileName(String path, String fileName, String extension) {
        String  finalName = fileName + extension;
        File outputFile = new File(path, finalName);
        int i = 0;
        while (outputFile.exists()) {
            i++;
            finalName = fileName + i + extension;
            outputFile = new File(path, finalName);
        }
        return "file://" + path + File.separator + finalName;
    }

	/**
	 * Copies the asset descriptor's stream to outputFile in 8 KB chunks; closing the buffered
	 * output in finally flushes its last bytes, and any IOException is logged and rethrown so the
	 * caller can delete the file.
	 */
	private static void copyStream(AssetFileDescriptor afd, File outputFile) throws IOException {

		InputStream input = null;
		OutputStream output = null;

		try {
			byte[] buf = new byte[8192];
			int len;
			input = new BufferedInputStream(afd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(outputFile));

			while ((len = input.read(buf)) != -1) {
				output.write(buf, 0, len);
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		} finally {
			try {
				if (input != null)
					input.close();
				// Output is closed only after input; if closing input throws, output is left
				// unclosed and that error is rethrown.
				if (output != null)
					output.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
		}
	}
	/**
	 * This and the lifecycle overrides below only call through to the superclass.
	 */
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returning false leaves window color handling to the superclass defaults.
		return false;
	}

	/**
	 * -1 is the sentinel that makes onCreate read the theme from preferences.
	 */
	int themeResId = -1;

    private int lastIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title, so analytics and the screen agree.
        return this.getString(R.string.Photogallery_1594899984_fe4b4d5aad_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed label reported to analytics for every gallery index screen.
		return "Photo Index";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Runs for every wallpaper change broadcast, including changes made elsewhere, but shows the
     * toast only while wallpaperPending is set and clears it so each set produces one toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
