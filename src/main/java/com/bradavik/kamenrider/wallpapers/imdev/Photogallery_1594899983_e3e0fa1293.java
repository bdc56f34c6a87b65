/*
 * Shows the bundled gallery photos as a grid of square thumbnails, opens a detail screen when one
 * is tapped, and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes
 * the columns from the display and hands an adapter this activity as its click listener, while
 * each view holder builds a context menu whose item id carries the adapter position.
 * onContextItemSelected routes those ids to the wallpaper flow, behind a storage permission check,
 * or to a share chooser. The wallpaper flow either exports the asset to public Pictures storage
 * and offers an attach-data chooser, or streams the asset straight into WallpaperManager. The
 * wallpaperPending flag is shared with a receiver registered in onCreate and unregistered in
 * onDestroy, so the success toast appears only while a direct set begun here is pending.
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

public class Photogallery_1594899983_e3e0fa1293 extends AndromoActivity implements PhotoClickListener
{
	/**
	 * Read once when the class loads; the static nested view holder also reads it to decide
	 * whether a context menu is offered at all.
	 */
	private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private static boolean shareEnabled = true;
	
	/**
	 * Shared by every instance; used only by isParentReachable.
	 */
	private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

	int themeResId = -1;

	private int selectedPosition = -1;
	/**
	 * Set true just before a direct WallpaperManager write and cleared either on failure or by
	 * WallpaperChangedReceiver after it shows the success toast.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

	/**
	 * Derived in onCreate from the display size and passed to the adapter as the square thumbnail
	 * edge.
	 */
	private int columnWidth = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a plain vertical
	 * list.
	 */
	private int layoutType = 1;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Holds the tapped position across the permission request, so onRequestPermissionsResult can
	 * resume the wallpaper flow with it.
	 */
	private int pendingPosition;
	/**
	 * The value 2 matches the only case handled in onRequestPermissionsResult.
	 */
	int pendingRequestCode;
	PhotoAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Register for wallpaper changes
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This registration must stay paired with the unregisterReceiver call in onDestroy, or the
		// receiver leaks when the activity is destroyed.
		registerReceiver(wallpaperChangedReceiver, filter);	
		
		// A new instance always starts at -1, so the theme is read here unless it was
		// set before onCreate.
		if (themeResId == -1)
		{
			themeResId = PreferenceReader.getThemeResId(this);
		}
		
		setToolbarTitle(R.string.Photogallery_1594899983_e3e0fa1293_activity_title);
		
			recyclerView = findViewById(R.id.recycler);
		        if(recyclerView != null)
		        {
		        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		        // Targets about three columns across the shorter screen side. Example: 1080x1920
		        // gives min(360, 640) = 360, so 1080 / 360 = 3 columns of 360. In landscape
		        // 1920x1080, the edge is 360 and 1920 / 360 = 5.
		        columnWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
		        columnCount = display.getWidth()/columnWidth;

		        // Rounds the column count up when the width does not divide evenly. In the
		        // landscape example, 5 < 5.33, so there are 6 columns, and the next line narrows
		        // them to 1920 / 6 = 320 so they fill the row.
		        if(columnCount < (double)display.getWidth()/columnWidth)
		        	columnCount++;

		        columnWidth = display.getWidth()/columnCount;

		        recyclerView.setHasFixedSize(true);
		        switch (layoutType) 
		        {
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
					        
			// The adapter takes this activity as its PhotoClickListener, so taps come back through
			// onPhotoSelected.
			adapter = new PhotoAdapter(this, columnWidth, this);
			if(layoutType == 1)
			{
			// Spacing is added only in grid mode, where the thumbnails would otherwise touch.
			recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
				
			recyclerView.setAdapter(adapter);
			}
		
		// The ad loads into the layout's content ad container; onDelayedAdLoad repeats the same
		// call.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
		}
		
	/**
	 * Finds the MediaStore image row whose _data column equals the file's absolute path and builds
	 * a content URI from its _id, for example EXTERNAL_CONTENT_URI/42. Without a row, it inserts
	 * one for a file that exists. It returns null when the file is missing and no row matches. The
	 * cursor is closed on every path.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		Uri mediaUri = null;
		String absolutePath = file.getAbsolutePath();

		ContentResolver resolver = context.getContentResolver();
		Cursor result = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=? ", new String[] {absolutePath}, null);
		if (result != null && result.moveToFirst()) {
		    int id = result.getInt(result.getColumnIndex("_id"));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (result != null) {
            result.close();
        }
        return mediaUri;
    }
		
	/**
	 * Maps a grid position to an asset path in the gallery folder using the _photo_files array,
	 * and returns "" for a blank entry. The position comes from the grid built on the
	 * _photo_index_files array, so both arrays need the same order and length.
	 */
	private String getPhotoPath(int position)
	{
		final String[] photoFiles = this.getResources().getStringArray(R.array.Photogallery_1594899983_e3e0fa1293_photo_files);
		if (!"".equals(photoFiles[position]))
		{
			return  "Photogallery_1594899983_e3e0fa1293/gallery_7/" + photoFiles[position];
		}
		
		return "";
	}
	
	private Uri exportPhotoToStorage(int position, boolean asWallpaper)
	{
		Uri photoUri = null;
		String path = getPhotoPath(position);
		if (path != "")
		{
			final Uri uri = Uri.parse(path);
			if (uri != null)
			{
				// Extract the target filename at the end of the URI. It may also have an extension that we need to separate out.
				String targetFile = uri.getLastPathSegment();
				// The extension keeps its dot, for example ".png" from "hero.png".
				String fileExtension = targetFile.substring(targetFile.lastIndexOf("."));
				
				// If we're saving a wallpaper, or the photo has no filename, use a generic photo filename
				if (asWallpaper)
				{
					final String wallpaperFilename = "wallpaper";
					if (targetFile != null && !"".equals(targetFile))
					{
						// Split the filename based on its file extension
						final int lastDotPosition = targetFile.lastIndexOf(".");
						fileExtension = targetFile.substring(lastDotPosition);
						targetFile = wallpaperFilename;
					}
					else
					{
						// If we have no file name, use a fixed name and a conventional extension
						fileExtension = ".jpg";
						targetFile = wallpaperFilename;						
					}
				}
				else if (targetFile == null || "".equals(targetFile))
				{
					final String photoFilename = "image";
					fileExtension = ".jpg";
					targetFile = photoFilename;
				}

				String targetFolder = "";
				File directory = null;

				// From API 8 on, use the device standard location for pictures.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
				}
				else
				{
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");					
				}

				if (!directory.exists())
				{
					// Create the custom target directory.
					directory.mkdirs();
				}

				targetFolder = directory.getAbsolutePath();

				//If the path is available, export to a suitable filename. 
				if (targetFolder != null)
				{
					targetFolder = uniqueFilePath(targetFolder, targetFile, fileExtension);
				}
				
				File photoFile = null;
				if (targetFolder != null)
				{
					photoUri = Uri.parse(targetFolder);
					if (photoUri != null)
					{
						photoFile = new File(photoUri.getPath());					
					}
				}

				// Attempt to export the photo, or fail gracefully.
				if (photoFile != null)
				{
					try
					{
						// openFd works only for assets stored uncompressed in the package. For
						// other assets it throws an IOException, which the catch below handles.
						copyAssetToFile(this.getResources().getAssets().openFd(path), photoFile);
						// Broadcast the media scanner event so that this file shows up on the media list properly
						this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
					} catch (IOException e) {
						// Unable to copy file; the URI is still returned.
						e.printStackTrace();
						// Removes any partly written file so a broken image is not left in
						// Pictures.
						photoFile.delete();
					}
				}			
			}
		}

		return photoUri;
	}
	
	private static String uniqueFilePath(String targetPath, String targetFile, String fileExtension)
	{
		// Start with the simplest possible case: [targetFile][fileExtension]
		String uniqueFileName = targetFile + fileExtension;
		File file = new File(targetPath, uniqueFileName);
		
		int index = 0;
		
		while (file.exists())
		{
			// Something with that filename already exists, append a new suffix and test again...
			uniqueFileName = targetFile + ++index + fileExtension;
			file = new File(targetPath, uniqueFileName);
		}
		
		return "file://" + targetPath + File.separator + uniqueFileName;		
	}

	/**
	 * Streams the asset in 8 KB chunks through buffered streams. Errors are logged and rethrown,
	 * so exportPhotoToStorage can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor inputFileDescriptor, File outputFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			      
			byte[] buffer = new byte[8192];
			int read;
			in = new BufferedInputStream(inputFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			      
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}       
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
		    try {
				if (in != null)
				{
				    in.close();
				}
				
				if (out != null)
				{
					out.close();	
				}

			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * On API 9 and up, or when WallpaperHelper asks for the chooser, the work goes to
	 * attachAsWallpaper. Otherwise the asset is streamed straight into WallpaperManager.
	 */
	private void setAsWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.useSetAsChooser())
			{
				attachAsWallpaper(position);
			}
			else
			{
				final String path = getPhotoPath(position);
				if (path != "")
				{
					try
					{
						// The flag is raised before setStream because the wallpaper-changed
						// broadcast can arrive once the write completes, and the receiver acts
						// only while the flag is true.
						wallpaperPending = true;
						final InputStream in = this.getResources().getAssets().open(path);
						try
						{
							WallpaperManager.getInstance(this).setStream(in);
						}
						finally
						{
							in.close();
						}
						
						getActivityTitleForAnalytics();
						return;
					}
					catch (IOException e)
					{
						// Clearing the flag on failure keeps a later, unrelated wallpaper change
						// from showing the success toast.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		}
	}

	/**
	 * Exports the photo, registers it in the media store, and offers an ACTION_ATTACH_DATA chooser
	 * so another app can apply it. wallpaperEnabled is true inside this branch, so the export uses
	 * the "wallpaper" base name.
	 */
	private void attachAsWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			final String path = getPhotoPath(position);
			if (path != "")
			{
				Uri photoUri = exportPhotoToStorage(position, wallpaperEnabled);
				// Look up or register the exported file in the media store
				File photoFile = new File(photoUri.getPath());
				// Apps receiving ACTION_ATTACH_DATA get a MediaStore content URI rather than the
				// raw file URI; if no URI can be found or inserted, nothing is launched.
				Uri mediaUri = findOrInsertMediaUri(this, photoFile);
				if (mediaUri != null)
				{
					final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The read and write grants let the chosen app open the content URI without
					// its own storage permission.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					getActivityTitleForAnalytics();
					
					try
					{
						startActivity(chooser);
					}
					catch (ActivityNotFoundException e)
					{
						// No activity can take the image; fall back.
						if (WallpaperHelper.hasFallback())
						{
							// When no app can take the image, WallpaperHelper's fallback is tried
							// first; only without one is the asset written directly, as in
							// setAsWallpaper.
							WallpaperHelper.openFallback(this);
						}
						else
						{					
							try
							{
								if (path != "")
								{
									try
									{
										// Raised before the write for the same reason as in
										// setAsWallpaper.
										wallpaperPending = true;
										final InputStream in = this.getResources().getAssets().open(path);
										try
										{
											WallpaperManager.getInstance(this).setStream(in);
										}
										finally
										{
											in.close();
										}
										
										getActivityTitleForAnalytics();
									}
									catch (IOException ex)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException ex)
							{
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 2 is the one used for the storage permission in onContextItemSelected. A
		// denial or an empty result does nothing.
		switch (requestCode)
		{
			case 2:
				// Once we've got some more permissions, save the selected wallpaper.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Resumes the wallpaper flow that was paused for the permission prompt.
					setAsWallpaper(pendingPosition);					
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	/**
	 * Loads the detail activity by class name and passes the tapped position as "index_position".
	 * CLEAR_TOP reuses an existing instance in the back stack, and a missing class makes the tap
	 * do nothing.
	 */
	@Override
	public final void onPhotoSelected(int position)
	{
		try
		{
			final String activityName = "com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899983_e3e0fa1293_Content";
			final Class<?> activityClass = Class.forName(activityName);

			Intent intent = new Intent(this, activityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.start(this, intent);
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities treated as this screen's parent.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared resolver with the "material" style key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		// Called by the base activity to inflate the layout that holds the recycler and the ad
		// container.
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Photogallery_1594899983_e3e0fa1293_activity_title);
	}

	/**
	 * This is an inner, non-static class, so it reads and clears the enclosing activity's
	 * wallpaperPending flag.
	 */
	final class WallpaperChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		   if (wallpaperPending)
		   {
			   Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
			   wallpaperPending = false;
		   }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id carries the adapter position set in onCreateContextMenu. It is -1,
	    // RecyclerView.NO_POSITION, when the holder was not bound, and such items go to the
	    // superclass.
	    final int position = item.getItemId();

	    if (position != -1)
	    {
	    	switch (item.getGroupId())
		    {
		    	// Group 1 is the wallpaper entry, group 3 is share, and group 2 is consumed
		    	// without action.
		    	case 1:
		    		if (wallpaperEnabled)
					{
			    		pendingRequestCode = 2;
			    		pendingPosition = position;
			    		
						// Without the storage permission, the wallpaper is not set here. The
						// request either goes out after a rationale dialog or right away, and
						// onRequestPermissionsResult sets the wallpaper for pendingPosition once
						// it is granted.
						if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
						{
						    // Should we show an explanation?
						    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						    {
						        final String permissionExplanation = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Photogallery_1594899983_e3e0fa1293.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
												break;
											// Cancel requests nothing, so no wallpaper is set for
											// that selection.
											case DialogInterface.BUTTON_NEGATIVE:											
												break;
										}
									}
								};
						        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				                builder.setMessage(permissionExplanation)
				                	.setPositiveButton(android.R.string.ok, onClickListener)
				                    .setNegativeButton(android.R.string.cancel, onClickListener);
				                builder.create().show();
						    }
						    else
						    {
						        // No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(Photogallery_1594899983_e3e0fa1293.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
						    }        
						    
						    // Returns as handled even though the wallpaper is still waiting on the
						    // permission result.
						    return true;
						}			    		

						// The permission is already granted, so the wallpaper is applied at once.
						setAsWallpaper(position);
					}
					return true;
		    	case 2:
		    		return true;
		   		case 3:
		   			// A null intent, from a blank photo path or sharing turned off, is skipped so
		   			// nothing is launched.
		   			final Intent intent = shareEnabled ? getShareIntent(position) : null;
		   			if (intent != null)
		   			{
		   				startActivity(intent);
		   			}
		   			return true;
		    }
	    }
	    
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds an image/jpeg ACTION_SEND whose stream URI points the app's file-asset content
	 * provider at the asset path, wrapped in a chooser. It returns null when the path is "" or
	 * sharing is off.
	 */
	private Intent getShareIntent(int position)
	{
		Intent result = null;
		if (shareEnabled)
		{
			result = new Intent(Intent.ACTION_SEND);
    		result.setType("image/jpeg");
    		String photoPath = getPhotoPath(position);
    		if (photoPath != "")
    		{
    		    result.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/" + photoPath));
    		    result = Intent.createChooser(result, getString(R.string.share_using));
    		}
    		else
    		{
    		    result = null;
    		}
		}

		return result;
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the ad load into the same container used in onCreate.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
	    super.onDestroy();
		// Unregister from the wallpaper changed broadcast.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	 /**
	  * Static, so it keeps only the context's inflater, resources and cache, plus the listener it
	  * is given. Its item count and thumbnail paths come from the _photo_index_files array.
	  */
	 public static final class PhotoAdapter extends RecyclerView.Adapter {

		    private final LayoutInflater inflater;

		    private ImageCache imageCache = null;

		    private int thumbnailSize;

			private PhotoClickListener listener;

			Resources resources;

			int fileArrayId = R.array.Photogallery_1594899983_e3e0fa1293_photo_index_files;

			String[] photoFiles;


		    public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) 
		    {
		        inflater = LayoutInflater.from(context);
		        imageCache  = ImageCache.getInstance(context);
				resources = context.getResources();

				photoFiles = resources.getStringArray(fileArrayId);

				this.thumbnailSize = thumbnailSize;
				this.listener = listener;
		    }

			  @Override
			    public final int getItemCount() {
			        return photoFiles.length;
			    }

			/**
			 * Tags the view with its asset path before asking the cache. A drawable that is
			 * already cached is shown at once and the tag is cleared. On a miss, the view keeps
			 * its current image and the tag stays, while the ImageLoadTask built for this view and
			 * path goes to getDrawable.
			 */
			@Override
			public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
			{
				final ThumbnailViewHolder gridHolder = (ThumbnailViewHolder)holder;
				if ((gridHolder != null) && (gridHolder.thumbnail != null))
				{
					final String path = "Photogallery_1594899983_e3e0fa1293/gallery_7/" + photoFiles[position];
					ImageLoadTask task = new ImageLoadTask(gridHolder.thumbnail, path);

					gridHolder.thumbnail.setTag(path);

					final BitmapDrawable drawable = imageCache.getDrawable(path, task);
					if (drawable != null)
					{
						gridHolder.thumbnail.setImageDrawable(drawable);
						gridHolder.thumbnail.setTag(null);
					}
				}
			}

			@Override
			public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
			{
				final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
		        // Every holder gets the column width from onCreate as its square thumbnail size.
		        return new ThumbnailViewHolder(view, thumbnailSize, listener);
			}

			public static final class ThumbnailViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener  {

				private PhotoClickListener clickListener;
				ImageView thumbnail = null;
		    	public ThumbnailViewHolder(View itemLayoutView, int size, PhotoClickListener caller) 
		    	{
		        	super(itemLayoutView);
		        	this.clickListener = caller;
		        	itemLayoutView.setOnClickListener(this);

		        	// The long-press menu is hooked up only when at least one of its two entries
		        	// would appear.
		        	if ((wallpaperEnabled) || (shareEnabled))
		        	{
		        		itemLayoutView.setOnCreateContextMenuListener(this);
		        	}

		            thumbnail = itemLayoutView.findViewById(R.id.thumbnail);
		            if(thumbnail != null)
		            {
		            	 // The thumbnail is forced to a size by size square with LinearLayout
		            	 // parameters.
		            	 thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				}
		    	}


		        @Override
		        public final void onClick(View v) {
		            if (this.clickListener != null) {
		                // The current adapter position is read at click time, so it stays correct
		                // after items shift.
		                final int position = getAdapterPosition();
		                clickListener.onPhotoSelected(position);
		            }
		        }

				@Override	
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					// The position goes into each menu item's id and the action into its group: 1
					// for wallpaper and 3 for share, as decoded by onContextItemSelected.
					final int position = getAdapterPosition();						

					menu.setHeaderTitle(R.string.photo_context_menu_title);

					if (wallpaperEnabled)
					{
						menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
					}

		    		if (shareEnabled)
		    		{
						menu.add(3, position, 0, R.string.photo_context_menu_share);
		    		}
				}
			
			}
		}
}
