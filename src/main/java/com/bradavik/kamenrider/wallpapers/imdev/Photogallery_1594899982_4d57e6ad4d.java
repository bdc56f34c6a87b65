/*
 * Shows the gallery's bundled asset images as a grid or strip of square thumbnails. Tapping one
 * opens the detail activity at that position. Long-pressing one opens a context menu that can set
 * the image as wallpaper or share it. Context menu items carry the adapter position as their item
 * id and the action as their group id. The wallpaper action first checks the storage write
 * permission, then usually copies the asset into the public Pictures folder and offers it through
 * a "set as" chooser. The wallpaperChangePending flag is shared with WallpaperChangeReceiver, so a
 * success toast appears only for changes this activity started.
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
import android.provider.MediaStore.Images;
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
 * Index activity for image galleries. This activity will display a grid of all included images and allow the user to 
 * select specific images to set as wallpaper, and share them via intent.
 */
public class Photogallery_1594899982_4d57e6ad4d extends AndromoActivity implements PhotoClickListener {

	/**
	 * Static so the static nested PhotoViewHolder can read it when deciding whether to register a
	 * context menu and which items to add.
	 */
	private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private static boolean shareEnabled = true;
	
	/**
	 * One resolver shared by every instance of this activity; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentActivityResolver navigationHelper = new AndromoActivity.ParentActivityResolver();

	PhotoAdapter photoAdapter;

	/**
	 * -1 is the "not read yet" sentinel that onCreate checks before asking PreferenceReader.
	 */
	int themeResId = -1;

	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
    private int lastPosition = -1;
    
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and cleared on IOException
     * or by the receiver after it shows its toast.
     */
    private boolean wallpaperChangePending = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    
    /**
     * Both values are computed from the display size in onCreate, before the adapter is built,
     * because PhotoAdapter receives thumbnailSize at construction.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects GridLayoutManager with spacing; 0 and any other value select a vertical
     * LinearLayoutManager.
     */
    private int layoutType = 1; // Default to grid layout
	
	/**
	 * Save image files for wallpaper chooser.
	 */
	private Uri saveWallpaperFile(int position, boolean isWallpaper) {
		
		// Get the path based on selected position
		String photoPath = getPhotoPath(position);
		if (photoPath == "") {
			return null;
		}
				
		Uri photoUri = Uri.parse(photoPath);
		if (photoUri == null) {
			return null;
		}
		// For example, "Photogallery_1594899982_4d57e6ad4d/gallery_4/a.png" gives "a.png", and the
		// extension computed next is ".png".
		String fileName = photoUri.getLastPathSegment();
		
		String fileExtension = fileName.substring(fileName.lastIndexOf("."));
		// Wallpaper copies keep the asset's extension but use the base name "wallpaper".
		// uniqueFileUri then numbers repeats, so a second request saves "wallpaper1.png" beside
		// "wallpaper.png".
		if (isWallpaper) {
			if (fileName != null && ! "".equals(fileName)) {
				fileExtension = fileName.substring(fileName.lastIndexOf("."));
			} else {
				fileExtension = ".jpg";
			}
			
			// For wallpaper, always use a common file name 
			fileName = "wallpaper";
		} else {
			if (fileName == null || "".equals(fileName)) {
				// Use a default file name in the event a suitable one was not found in the asset directory 
				fileName = "image";
				fileExtension = ".jpg";
			}
		}
		
		// Find the destination directory
		File saveDir = null;
		
		// FROYO and later ask the platform for the public Pictures directory. Older builds
		// assemble the same location by hand under external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
					File.separator + "Kamen R Wallpaper Series");
		} else {
			saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + 
					"Pictures" + File.separator + "Kamen R Wallpaper Series");
		}
				
		// The result of mkdirs is not checked. If the folder cannot be created, opening the output
		// file throws, and that IOException is handled in the catch below.
		if (! saveDir.exists()) {
			saveDir.mkdirs();
		}
		
		String saveDirPath = saveDir.getAbsolutePath();
		
		if (saveDirPath != null) {
			// Create a unique file name in this directory
			String fileUri = uniqueFileUri(saveDirPath, fileName, fileExtension);
		
			Uri saveUri = null;
			if (fileUri != null) {
				saveUri = Uri.parse(fileUri);
			}
			
			File saveFile = null;
			if (saveUri != null) {
				saveFile = new File(saveUri.getPath());
			}
			
			if (saveFile != null) {
				try {
					// Copy the asset to the save file
					copyAssetToFile(getResources().getAssets().openFd(photoPath), saveFile);
					// Asks the media scanner to index the new file so gallery apps and MediaStore
					// can see it.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri));
				} catch (IOException e) {
					e.printStackTrace();
					// The partial copy is removed, but saveUri is still returned.
					// findOrInsertMediaUri then yields null for it, because the file no longer
					// exists.
					saveFile.delete();
				}
			}		
			return saveUri;
		}
		
		return null;
	}
	
	/**
	 * Find or inserts a URI for the specified file.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		// Looks up the MediaStore row whose DATA column equals this absolute path. If none exists
		// and the file is on disk, inserts a row for it. The cursor is closed in finally on every
		// return path.
		String absolutePath = file.getAbsolutePath();
		
		
		// Query for this path in the image database
		Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] { Images.ImageColumns._ID }, 
				Images.Media.DATA + "=? ", 
				new String[] { absolutePath }, null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				// Return URI
				int imageId = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns._ID));
				// For example, row id 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
				return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
			}
		
			// Insert into media store if file was created successfully
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(Images.Media.DATA, absolutePath);
				// insert returns the content URI of the new row. A missing file returns null
				// without inserting.
				return context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
	}
	
	private static String uniqueFileUri(String directory, String baseFileName, String fileExtension) {
		String fullFileName = baseFileName + fileExtension;
		File saveFile = new File(directory, fullFileName);
		
		int fileNameAppend = 0;
		
		while (saveFile.exists()) {
			fileNameAppend ++;
			fullFileName = baseFileName + fileNameAppend + fileExtension;
			saveFile = new File(directory, fullFileName);
		}
		
		return "file://" + directory + File.separator + fullFileName;
	}
	
	/**
	 * Streams the asset through an 8 KB buffer until read returns -1. Both streams are closed in
	 * finally, and any IOException is logged and rethrown so saveWallpaperFile can delete the
	 * partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File outputFile) throws IOException {
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			byte[] buffer = new byte[8192];
			
			inputStream = new BufferedInputStream(assetFd.createInputStream());
			outputStream  = new BufferedOutputStream(new FileOutputStream(outputFile));

			int count;
			
			while ((count = inputStream.read(buffer)) != -1) {
			    outputStream.write(buffer, 0, count);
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
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}
	
	/**
	 * Get the photo path with specified position in asset folder
	 */
	private String getPhotoPath(int position) {
		// The array is reloaded on every call. Positions come from the adapter, which indexes
		// photo_index_files, so the code relies on entry i of both arrays describing the same
		// picture. An out-of-range position throws ArrayIndexOutOfBoundsException.
		String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1594899982_4d57e6ad4d_photo_files);
		String filePath = "";
		if (!"".equals(photoFiles[position])) {
			// Prefixes the gallery's asset subfolder; a blank entry leaves the result as "".
			filePath = "Photogallery_1594899982_4d57e6ad4d/gallery_4/" + photoFiles[position];
		}
		
		return filePath;
	}
	
	/**
	 * Set the image to wallpaper based on current position 
	 * @param position put the image position in the array of gallery
	 */
	private void setWallpaper(int position) {
		if (! wallpaperEnabled) {
			return;
		}
		
		// On GINGERBREAD and later, or when WallpaperHelper asks for it, the chooser path is
		// taken. The direct setStream code below runs only on older builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
	    	// Use chooser where available
			openImageChooser(position);
			return;
		}
		
		String filePath = getPhotoPath(position);
		if (filePath == "") {
			return;
		}

		try {
			// The system broadcasts the wallpaper change, handled by WallpaperChangeReceiver
			wallpaperChangePending = true;
			InputStream istr = getResources().getAssets().open(filePath);
			try {
				WallpaperManager.getInstance(this).setStream(istr);
			} finally {
				istr.close();
			}
			getActivityTitleForAnalytics();			
		} catch (IOException e) {
			// Reset so that a later wallpaper change made elsewhere does not show this activity's
			// success toast.
			wallpaperChangePending = false;
			Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		}		

	}
	
	private void openImageChooser(int position) {
		if (! wallpaperEnabled) {
			return;
		}
		
		String filePath = getPhotoPath(position);
		if (filePath == "") {
			return;
		}
		
		// wallpaperEnabled is true here because of the guard above, so the copy is saved under the
		// "wallpaper" base name.
		Uri wallpaperUri = saveWallpaperFile(position, wallpaperEnabled);
		File outputFile = new File(wallpaperUri.getPath());
		wallpaperUri = findOrInsertMediaUri(this, outputFile);
		
		if (wallpaperUri != null) {
			// Launch picture attach dialog
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(wallpaperUri, "image/*");
			intent.putExtra("mimeType", "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			
			Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
			
            // NEW_TASK lets the chosen "set as" activity run in its own task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getActivityTitleForAnalytics();
			
	        try {
	            startActivity(chooser);
	        } catch (ActivityNotFoundException e) {
				// If no activity can take the chooser, WallpaperHelper's fallback is used when
				// available. Otherwise the asset is streamed straight into WallpaperManager, as on
				// older builds.
				if (WallpaperHelper.hasFallback()) {
					WallpaperHelper.openFallback(this);
					return;
				}
				// Fall back to setting the wallpaper directly
				try {
					if (filePath != "") {
						try {
							wallpaperChangePending = true;
							InputStream istr = getResources().getAssets().open(filePath);
							try {
								WallpaperManager.getInstance(this).setStream(istr);
							} finally {
								istr.close();
							}
							getActivityTitleForAnalytics();
						} catch (IOException e1) {
							wallpaperChangePending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				} catch (NullPointerException e2) {
					
				}

	        }
		}
	}
	
	@Override
    public final void onPhotoSelected(int position){
	    Intent i = null;
		try {
			Class<?> newActivity;
			// Resolved by name at run time; if the class cannot be loaded, the tap does nothing.
			newActivity = Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899982_4d57e6ad4d_Content");
			i = new Intent(this, newActivity);
			
			// CLEAR_TOP reuses an existing detail activity in the back stack instead of stacking
			// another. The tapped position is passed under the key "index_position".
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("index_position", position);  
						
			// Launch content activity using custom animation			
			ActivityLauncher.start(this,i);

		} catch (ClassNotFoundException e) {

		}
		
    }	
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource serves as the toolbar title set in onCreate.
		return this.getString(R.string.Photogallery_1594899982_4d57e6ad4d_activity_title);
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
    public boolean onContextItemSelected(MenuItem item) {
    	
        // An item id of -1 is passed straight to the superclass.
        if (item.getItemId() == -1) {
        	return super.onContextItemSelected(item);
        }
        
    	// Group ids match those added in PhotoViewHolder.onCreateContextMenu: 1 sets the
    	// wallpaper, 3 shares, and 2 is consumed with no action. The item id is the adapter
    	// position.
    	switch (item.getGroupId()) {
    		case 1:    			
    			if (wallpaperEnabled) {    				
		        	// Set Wallpaper    	            
    				
	    			permissionRequestCode = 2;
	    			// The position is remembered because the permission grant arrives later, in
	    			// onRequestPermissionsResult, which then calls setWallpaper with it.
	    			pendingPosition = item.getItemId();

	    			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			            // Should we show an explanation?
			            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			                // Shows the rationale first. Only the OK button requests the
			                // permission; Cancel leaves nothing pending to run.
			                final String message = getString(R.string.file_save_permission_request);
			                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
			                        if (which == DialogInterface.BUTTON_POSITIVE) {
			                            // Request permissions
			                            ActivityCompat.requestPermissions(Photogallery_1594899982_4d57e6ad4d.this, new
			                                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                                    permissionRequestCode);
			                        }
			                    }
			                };
			                new AlertDialog.Builder(this).setMessage(message)
			                        .setPositiveButton(android.R.string.ok, listener)
			                        .setNegativeButton(android.R.string.cancel, listener)
			                        .create().show();

			            } else {
			                // Request permissions
			            	ActivityCompat.requestPermissions(this, new
		                                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                            2);
			            }

			        } else {
			            // Permission already granted
			        	setWallpaper(pendingPosition);
			        }
	
	            
    			} 
	                        
	            // The selection counts as handled even when the wallpaper feature is off.
	            return true;
    		case 2:
    			
    			return true;
    		case 3:
    			// Share Picture
    			if (shareEnabled) {
    				Intent shareIntent = null;

    				if (shareEnabled) {
    					shareIntent = new Intent(Intent.ACTION_SEND);  				
    					// The MIME type is always image/jpeg, whatever the asset's extension.
    					shareIntent.setType("image/jpeg");
    					String path = getPhotoPath(item.getItemId());
    					if (path == "") {
    						shareIntent = null;
    					} else {
    						// Builds a content URI from the app's asset provider authority plus
    						// the asset path. For example, "a.jpg" becomes
    						// ".../FileAssetProvider/Photogallery_1594899982_4d57e6ad4d/gallery_4/a.jpg".
    						shareIntent.putExtra(Intent.EXTRA_STREAM, 
    								Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/".concat(String.valueOf(path))));
    						shareIntent = Intent.createChooser(shareIntent,getString(R.string.share_using));	
    					}
    				}
    				if (shareIntent != null) {
    					startActivity(shareIntent);
    				}

    			}
    			return true;
    	}

	    return super.onContextItemSelected(item);
    }
    
	/** Required dynamic permission request result callback */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the storage request made from the context menu uses code 2; any other code goes to
        // the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // One permission was requested, so only the first result is checked. A denial, or an empty
        // result from a cancelled request, leaves the wallpaper unset with no message.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pendingPosition);
        }
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);		
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(wallpaperChangedReceiver, intentFilter);
		
		// -1 means the theme has not been read yet, so it is read only once.
		if (themeResId == -1) {
			themeResId = PreferenceReader.getThemeResId(this);
		}
		
		setToolbarTitle(R.string.Photogallery_1594899982_4d57e6ad4d_activity_title);

		recyclerView = findViewById(R.id.recycler);
		
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// Set up thumbnail size and number of columns
			thumbnailSize = Math.min(display.getWidth() / 3, 
					display.getHeight()/ 3);
			
			columnCount = display.getWidth() / thumbnailSize;
			
			if (columnCount < (double)(display.getWidth()) / (double)(thumbnailSize)) {
				columnCount++;
			}
			
			// The recomputed size makes columnCount thumbnails span the display width, less any
			// integer-division remainder.
			thumbnailSize = display.getWidth() / columnCount;
			
			recyclerView.setHasFixedSize(true);
			
			switch (layoutType) {
					
				case 0: // Linear layout (strip of images)
					layoutManager = new LinearLayoutManager(this);
					break;
									
				case 1: // Grid layout (Gallery layout). Default behavior.
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
					
				default: // Linear layout (strip of images)
					layoutManager = new LinearLayoutManager(this);
					break;
					
			}			
			
		    recyclerView.setLayoutManager(layoutManager);				    
			
			// Photo adapter will encapsulate all the logic for binding adapter data to the recycler view.
			photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
			
			if (layoutType == 1) { // Grid layout gets spacing between items
		        // Spacing of 4.0 is added only in grid mode; the strip layout has no decoration.
		        RecyclerView.ItemDecoration spacingDecoration = new GridSpacingDecoration(this, 4.0F);
		        recyclerView.addItemDecoration(spacingDecoration);
			}
			
			recyclerView.setAdapter(photoAdapter);
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		// Ads load into the contentAdLayout container here; onDelayedAdLoad repeats this when a
		// later load is triggered.
		AdLoader.loadAd(this, layout);
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

	}	
	
    @Override
	protected boolean isParentReachable() {
		// The parent is considered reachable according to the resolver's check for the "material"
		// style.
		return navigationHelper.isReachable(this, "material");
	}
    
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from the activity_000_classes string array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}    
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.photo_index_main);
    }    
    
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		/**
		 * Thumbnail file names come from this array, which is separate from the photo_files array
		 * used for wallpaper and sharing.
		 */
		int photoIndexArrayRes = R.array.Photogallery_1594899982_4d57e6ad4d_photo_index_files;		

		private int thumbnailSize;

		String[] photoFiles;

		Resources resources;
		/**
		 * A shared ImageCache instance from getInstance; onBindViewHolder asks it for each
		 * thumbnail.
		 */
		private ImageCache imageCache = null;
		private final LayoutInflater inflater;
        private PhotoClickListener clickListener; 		

    	public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements 
    		View.OnClickListener, View.OnCreateContextMenuListener {
    		private PhotoClickListener listener;

    		ImageView thumbnail = null;
    		
    		public PhotoViewHolder(View v, int thumbnailSize, PhotoClickListener clickListener) {

    			super(v);
				listener = clickListener;
				v.setOnClickListener(this);
				// Context menu is only needed when wallpaper or sharing is enabled
				if (Photogallery_1594899982_4d57e6ad4d.wallpaperEnabled || 
						Photogallery_1594899982_4d57e6ad4d.shareEnabled) {
					v.setOnCreateContextMenuListener(this);
				}
				
    			thumbnail = v.findViewById(R.id.thumbnail);
    			if (thumbnail != null) {
    				// Forces a square thumbnailSize by thumbnailSize box.
    				thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
	        				thumbnailSize, thumbnailSize));
    			}

    		}
			
			@Override
			public final void onClick(View v) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }				
			}
			
	        @Override
	        public final void onCreateContextMenu(ContextMenu menu, View v,
	                ContextMenu.ContextMenuInfo menuInfo) {

            // The position becomes each menu item's id, and the group id encodes the action that
            // onContextItemSelected dispatches on.
            int position = this.getAdapterPosition();

	        	menu.setHeaderTitle(R.string.photo_context_menu_title);

	        	if (wallpaperEnabled) {
	        		// Arguments are group id, item id, order and title.
	        		menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
	        	}
	        	if (shareEnabled) {
	        		menu.add(3, position, 0, R.string.photo_context_menu_share);    				
	        	}
	        }    		


    	}
		
		public PhotoAdapter(Context c, int thumbnailSize, PhotoClickListener click) {

		    inflater = LayoutInflater.from(c);
    		imageCache = ImageCache.getInstance(c);

    		resources = c.getResources();
    		// getItemCount returns the length of this array, so the grid shows one cell per entry.
    		photoFiles = resources.getStringArray(photoIndexArrayRes);
    		this.thumbnailSize = thumbnailSize;
            clickListener = click;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			PhotoViewHolder photoHolder = (PhotoViewHolder)holder;

			if (photoHolder != null && photoHolder.thumbnail != null) {
				// The same asset folder prefix as getPhotoPath, applied to the index array's
				// entry.
				String filePath = "Photogallery_1594899982_4d57e6ad4d/gallery_4/" + photoFiles[position];
				ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, filePath);

				// The path is stored as the view's tag before the lookup. getDrawable also
				// receives the ImageLoadTask built for this view. When it returns a drawable at
				// once, the image is shown and the tag is cleared.
				photoHolder.thumbnail.setTag(filePath);
				BitmapDrawable drawable = imageCache.getDrawable(filePath, task);

				if (drawable != null) {
					final ImageView imageView = photoHolder.thumbnail;
					imageView.setImageDrawable(drawable);
					imageView.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
	        // attachToRoot is false because RecyclerView adds the item view itself.
	        View entry = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry,
	                parent, false);
	
	        return new PhotoAdapter.PhotoViewHolder(entry, thumbnailSize, clickListener);
		}
	}
		
	@Override
	public void onStart() {
		super.onStart();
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
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperChangedReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = super.onCreateOptionsMenu(menu);
		
		// Add any additional menu items not added by previous calls
		return retVal;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		int itemId = item.getItemId();
		
		// Items the superclass does not handle return false, since no custom items are defined.
		if (! super.onOptionsItemSelected(item)) {
			// Handle custom menu items with switch statement
			switch(itemId) {
			default:
				retVal = false;
			}
		}
		
		return retVal;	
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The position whose wallpaper request is waiting for the storage permission result.
	 */
	private int pendingPosition;
	/**
	 * Set to 2 before the rationale dialog; the dialog's request passes it back to
	 * onRequestPermissionsResult.
	 */
	int permissionRequestCode;

    /** Receiver for wallpaper change event from WallpaperManager. */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Wallpaper changes not started by this activity show nothing. Clearing the flag
			// limits the toast to one per request.
			if (wallpaperChangePending) {
				
				Toast.makeText(context, R.string.wallpaper_set_successfully, 
						Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;

			}
		}

	}
}
