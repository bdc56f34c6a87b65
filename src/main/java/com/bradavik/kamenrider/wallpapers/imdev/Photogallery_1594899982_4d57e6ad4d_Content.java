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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This class loads the image data and displays it as a pager.
 * 
 */
public class Photogallery_1594899982_4d57e6ad4d_Content extends AndromoActivity
				implements ViewPager.OnPageChangeListener {
	
	/* Private constants */
	
	/**
	 * Used to resolve parent activity in the navigation hierarchy.
	 */
	static private ParentActivityResolver sResolver = new ParentActivityResolver();
	
	/* Private variables */
	
	/**
	 * The view pager in this activity. 
	 */
	PhotoViewPager viewPager;
	
	/**
	 * The adapter for the view pager.
	 */
	PhotoPagerAdapter adapter;
	
	/**
	 * An integer used to track the previous page position of the pager.
	 */
	int lastPosition = -1;
	
	/**
	 * Set this to true if the position of the pager should be restored.
	 */
    private boolean restorePosition = true;
    
    /**
     * Set this to true if this activity should make the "Set as Wallpaper"
     * menu option visible for all the pictures in this activity.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    
    /**
     * Set this to true if this activity should show sharing options in the 
     * menu.
     */
    private boolean shareEnabled = true;
    
    /**
     * Set this to true if this activity should show captions in the 
     * menu.
     */
    private boolean captionsEnabled = true;
	
	/* Private methods */
	
	 /**
     * Set while the wallpaper is being set directly, so that the wallpaper
     * change broadcast shows a confirmation.
     */
    private boolean wallpaperChangePending = false;
    
    /**
	 * Finds the media store record for the given file, or inserts one if
	 * the file exists.
	 * 
	 * @param context The context used to access the content resolver
	 * @param file The image file
	 * 
	 * @return The URI of the record inside the media store
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		// An existing media record with the same absolute path is reused, so repeated saves of one
		// file add no duplicate rows. A new record is inserted only when the file is on disk, and
		// null is returned otherwise.
		final String absolutePath = file.getAbsolutePath();
		final ContentResolver cr = context.getContentResolver();
		
		final String[] columns = new String[] {MediaStore.Images.ImageColumns._ID};
		final String where = MediaStore.Images.ImageColumns.DATA + "=? ";
		final String[] args = new String[] {absolutePath};
		
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, 
								 where, args, null);
		
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int id = cursor.getInt(index);
			
				// The content URI is the images collection with the row id appended, e.g. id 42 gives
				// ".../images/media/42".
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
											String.valueOf(id));
			}
		
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
		
				return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private static String uniqueFileUri(String folderUri, String name, String extension) {
		String fileName = name + extension;
		//uses java file
		File file = new File(folderUri, fileName);
		int appender = 0;
		
		while (file.exists()) {
			appender++;
			fileName = name + appender + extension;
			file = new File(folderUri, fileName);
		}
		
		return ContentResolver.SCHEME_FILE + "://" +  folderUri + File.separator + fileName;
	}
	
	private Uri saveWallpaperFile(int position, boolean wallpaper) {
		String photoPath = getPhotoPath(position);
		File photoFile = null;
		
		if (photoPath != "") { 
			Uri imageUri = Uri.parse(photoPath);
			
			if (imageUri != null) {
				String realName = imageUri.getLastPathSegment();
				String extension = realName.substring(realName.lastIndexOf("."));
				String name = realName;
				if (wallpaper) {
					if (realName != null && !"".equals(realName)) {
						extension = realName.substring(realName.lastIndexOf("."));
					}
					else {
						extension = ".jpg";
					}
					name = "wallpaper";
				}
				else { 
					if (realName != null && !"".equals(realName)) {
						extension = realName.substring(realName.lastIndexOf("."));
					}
					else {
						name = "image";
						extension = ".jpg";
					}
				}

				// Before API level 8 there is no public pictures directory call, so the same
				// Pictures subfolder is built from the storage root.
				File pictureDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? 
								   new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series" ) :
								   new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series"));
				
				if (!pictureDir.exists()) {
					pictureDir.mkdirs();
				}
				
				String wallpaperUri = pictureDir.getAbsolutePath();
				
				if (wallpaperUri != null) {
					wallpaperUri = uniqueFileUri(wallpaperUri, name, extension);
				}
				
				Uri wallpaperFileUri = null;
				
				if (wallpaperUri != null) {
					wallpaperFileUri = Uri.parse(wallpaperUri);
					
					if (wallpaperFileUri != null) {
						photoFile = new File(wallpaperFileUri.getPath());	
					}
				}
				
				if (photoFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(photoPath), photoFile);
						// The scan broadcast makes the new file visible to gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallpaperFileUri));	
					} catch (IOException e) {
						e.printStackTrace();
						photoFile.delete();
					}
				}

				// The URI is returned even when the copy throws, so whether a file exists is left
				// to the media store lookup, which returns null for a missing file.
				return wallpaperFileUri;
			}
		}
		
		return null;
	}
	
	private void showPermissionRationale(String permission, DialogInterface.OnClickListener handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(permission)
		.setPositiveButton(android.R.string.ok, handler)
		.setNegativeButton(android.R.string.cancel, handler)
		.create()
		.show();
	}

	private int permissionRequestCode;
	
	private void ensureStoragePermission() {
		// The request code must match the case in onRequestPermissionsResult, which resumes
		// setting the wallpaper once access is granted.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showPermissionRationale(getString(R.string.file_save_permission_request),
										 new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button requests the permission. Cancel leaves
								// the wallpaper unset.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Photogallery_1594899982_4d57e6ad4d_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								}
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			// The permission is already held, so the current page is set straight away.
			setWallpaper(viewPager.getCurrentItem());
		}
	}
	
	/**
	 * Helper method to update the captions for the page at position in the adapter
	 * (if it exists.
	 * 
	 * @param position Index of the page in the pager's adapter to update
	 * @param captionsVisible Set this to true if the captions are visible
	 * @param animate Set this to true to animate the update
	 */
	private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
		// The bounds check lets callers pass position + 1 on the last page. instantiateItem
		// returns the page's existing fragment or creates one.
		if (position >= 0 && position < adapter.getCount()) {
			PhotoViewerFragment fragment = 
				 (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);
			
			// The fragment can be null on occasion...
			if (fragment != null) {				 
				fragment.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}
	
	/* A variable holding the reference to the image cache object. */
	private ImageCache imageCache = null;
	
	/**
	 * Method to copy a gallery asset to a target file.
	 * @throws IOException If reading, writing or closing fails
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDes, File toFile) 
								throws IOException {
		BufferedInputStream bfis = null;
		BufferedOutputStream bfos = null;

		// Wrap the stream inside a buffered stream to speed up copying
		try {
			// Uses an 8 KB buffer and reads until end of stream. Errors are logged and rethrown,
			// and both streams are closed in finally.
			byte[] readData = new byte[8192];

			// Create streams for source and target
			bfis = new BufferedInputStream(assetFileDes.createInputStream());
			bfos = new BufferedOutputStream(new FileOutputStream(toFile));
			int readLength = 0;

			while ((readLength = bfis.read(readData)) != -1) {
				bfos.write(readData, 0, readLength);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bfis != null) {
					bfis.close();
				}
				if (bfos != null) {
					bfos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The flag limits the toast to changes this activity started, and clearing it gives
			// one toast per change.
			if (wallpaperChangePending) {
				Toast.makeText(context,
							   R.string.wallpaper_set_successfully,
							   Toast.LENGTH_LONG)
					 .show();
				
				wallpaperChangePending = false;
			}
		}
	}
	
	/**
     * This broadcast receiver shows a confirmation when the wallpaper
     * has been changed by this activity.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = 
    				new WallpaperChangeReceiver();
    
	/**
	 * Copies the asset into app-private storage under a millisecond timestamp name plus the
	 * asset's extension, e.g. "1234567890123.jpg", and shares it through the file provider. Any
	 * exception yields null, so callers start nothing.
	 */
	private Intent buildShareIntent(int position) {
		if(shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			
			String path = getPhotoPath(position);
			if (path != "") {
				String extension = path.substring(path.lastIndexOf("."));
				String filename = System.currentTimeMillis() + extension;
				File file = new File(getFilesDir(),filename);
				
				try {
					
					byte[] buffer = new byte[1024]; 
					int read;
					try (InputStream inputStream = getAssets().open(path);
							FileOutputStream outputStream = new FileOutputStream(file)) {
							
						// Copies until read returns no more bytes.
						while((read = inputStream.read(buffer, 0, buffer.length)) > 0) { 
							outputStream.write(buffer, 0, read); 
						} 
					}
				
					// The authority is the package name plus ".provider" and has to match the
					// provider declared for the app. The read grant lets the receiving app open
					// the URI.
					Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);	
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					
					return shareIntent;
				}  catch (Exception e) { 
						return null;
				}
			}
		}
			
		return null;
	}
	
	private Intent buildShareChooser(int position) {
		if(shareEnabled) {
			Intent intent = buildShareIntent(position);

			if (intent != null) {
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		
		return null;
	}

    /**
     * Private method to return an asset path for the image corresponding to the
     * specified index.
     * 
     * @param position The index of the image for which the path is needed
     * 
     * @return The path to the asset
     */
    private String getPhotoPath(int position) {
		// Out-of-range positions give "", which every caller tests before use. The folder prefix
		// must match the one in getItem so shared, saved and displayed images are the same file.
		Resources resources = getResources();
		String photoFiles[] = resources.getStringArray(
									R.array.Photogallery_1594899982_4d57e6ad4d_photo_files);
		
		//Guard against off-by-one errors...
		if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
			return "Photogallery_1594899982_4d57e6ad4d/gallery_4/" + photoFiles[position];
		}
		
		return "";
	}
	
	/**
	 * Method that sets the wallpaper for the device, either directly through
	 * Android's inbuilt API or through the system chooser.
	 * 
	 * @param position The position of the image to be set as the wallpaper
	 */
	private void setWallpaper(int position) {
		if (wallpaperEnabled) {
			// From API level 9, or when the helper reports support, the image goes through the
			// system chooser. Otherwise the stream is applied directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
				setWallpaperViaIntent(position);
			} else {
				String photoPath = getPhotoPath(position);
				
				if (photoPath != "") {
					AssetManager assetMgr = getResources().getAssets();
					
					try {
						// The flag is set before the stream is applied so the wallpaper change
						// broadcast finds it. It is reset on failure because no broadcast will
						// follow.
						wallpaperChangePending = true;
						InputStream photoStream = assetMgr.open(photoPath);
						try {
							WallpaperManager.getInstance(this).setStream(photoStream);
						} finally {
							photoStream.close();
						}
		
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperChangePending = false;
						Toast.makeText(this, 
								   	   R.string.failed_to_set_wallpaper,
								   	   Toast.LENGTH_LONG)
							 .show();
					}
				}
			}
		}
	}
	
	/**
	 * Saves the image and launches the system chooser to set it as wallpaper.
	 */
	private void setWallpaperViaIntent(int position) {
		if (wallpaperEnabled) {	
			String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				// The wallpaper flag is always true on this path, so the copy is named "wallpaper"
				// plus the asset's extension, then numbered if that name is taken.
				Uri savedImage = saveWallpaperFile(position, wallpaperEnabled);
				
				// The saved URI uses the file scheme, so its path is the absolute file path that
				// the media store lookup matches against the DATA column.
				Uri mediaUri = findOrInsertMediaUri(this, new File(savedImage.getPath()));
				
				if (mediaUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// These grants let the chosen app read and write the media record.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					getActivityTitleForAnalytics();
					
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// If no app handles the chooser, the helper's fallback runs when it has
						// one. Otherwise the asset is applied directly, as in setWallpaper.
						if (WallpaperHelper.hasFallback()) { 
							WallpaperHelper.openFallback(this);
						} else {
							try { 
								if (photoPath != "") {
									AssetManager assetMgr = getResources().getAssets();
									
									try {
										wallpaperChangePending = true;
										InputStream photoStream = assetMgr.open(photoPath);
										try {
											WallpaperManager.getInstance(this).setStream(photoStream);
										} finally {
											photoStream.close();
										}
						
										getActivityTitleForAnalytics();
									} catch (IOException ex) {
										wallpaperChangePending = false;
										Toast.makeText(this, 
												   	   R.string.failed_to_set_wallpaper,
												   	   Toast.LENGTH_LONG)
											 .show();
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
	
	@Override
	public final void onPageScrollStateChanged(int state) {
		//Unused method call
	}

	/**
	 * During a swipe both the current and the next page are visible, so both get the current
	 * caption state. position + 1 past the end is skipped by updateFragmentCaptions.
	 */
	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		//Update captions based on the scroll movement between the current and next pages
		updateFragmentCaptions(position, captionsVisible, false);
		updateFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clear the pager's current photo view after paging
		viewPager.currentPhotoView = null;
		
		//Update captions for the current page corresponding to the current captions' visibility state
		updateFragmentCaptions(position, captionsVisible, false);
	}
	
	// Integer identifiers
	
	/*
	 * The restore instance state id.
	 */
    final static String STATE_CAPTION_STATE = "CaptionState";
	
	/* The current state of the visibility of the captions. */
	private boolean captionsVisible = captionsEnabled;
	
	/* Overrides (protected) */
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1594899982_4d57e6ad4d_activity_title);
	}
	
	@Override 
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() { 

		// Unpinned styles are swapped for their pinned equivalents. Any other style id passes
		// through unchanged.
		int resId = super.getDetailOverridesResId();
		
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return resId; 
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
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return sResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemIndex = viewPager.getCurrentItem();
		
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
		// 2 is consumed without action.
		switch (item.getGroupId()) {
		case 3:
			if(shareEnabled) {
				Intent shareIntent = buildShareChooser(itemIndex);
				if(shareIntent!=null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 2:
			break;
		case 1:
			if(wallpaperEnabled) {
				ensureStoragePermission();
			}
			break;
		default:
			return super.onContextItemSelected(item);

		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set the toolbar title
		setToolbarTitle(R.string.Photogallery_1594899982_4d57e6ad4d_activity_title);
		
		//Restore state
		if (savedInstanceState != null) {
			// Without a saved value, captions default to visible.
			captionsVisible = savedInstanceState.getBoolean(
							  Photogallery_1594899982_4d57e6ad4d_Content.STATE_CAPTION_STATE, true);
		}
		else {
			captionsVisible = captionsEnabled;
		}
		
		// Initialize the image cache
		imageCache = ImageCache.getInstance(this);
		
		// Register the wallpaper change receiver
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		registerReceiver(wallpaperChangeReceiver, wallpaperFilter);

		adapter = new PhotoPagerAdapter(
					Photogallery_1594899982_4d57e6ad4d_Content.this.getSupportFragmentManager());
		
		// Bind the adapter to the view pager and connect listeners
		viewPager = findViewById(R.id.pager);
		// The 16dp page gap is converted to pixels, e.g. 32 px at a density of 2.0.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
							16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		
		if (restorePosition) {
			Bundle bundle = getIntent().getExtras();
			
			int position = -1;
		    
		    if (bundle != null) {
		    	position = bundle.getInt("index_position", -1); 
		    }
		    
		    // "index_position" picks the starting page. With -1 or no extras the pager stays on
		    // page 0. No scroll animation is shown.
		    if (position != -1) {
		    	viewPager.setCurrentItem(position, false);
		    }
		}

		// Set up ads
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		
        super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if(wallpaperEnabled) {
        	menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if(shareEnabled) {
        	menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		// Remove the captions toolbar button
		if (menu != null) {
			if (captionsEnabled == false) {
				menu.removeItem(R.id.captions);
			}
			
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if(shareEnabled) {
			// The share item is added in code with group 0 and R.id.share, which
			// onOptionsItemSelected matches.
			MenuItem item = menu.add(0, R.id.share, 0,
					R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister the wallpaper change receiver
		unregisterReceiver(wallpaperChangeReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			//swap the captions state
			captionsVisible = !captionsVisible;
			
			int currentIndex = viewPager.getCurrentItem();
			updateFragmentCaptions(currentIndex, captionsVisible, true);

			//update the captions (without animating) for all the views 
			// that aren't the currently viewed view
			for (int i = 0; i < adapter.getCount(); i++) {
				// Look up the fragment at this position, if it has been loaded
				Fragment fragment = null;
				// Pages with no fragment or a cleared reference are skipped. The current page was
				// already updated with animation above.
				WeakReference<Fragment> fragWeakRef = adapter.fragmentRefs.get(i);
				if (fragWeakRef != null) {
					fragment = fragWeakRef.get();
				}
				PhotoViewerFragment pf = (PhotoViewerFragment) fragment;
				
				if (i != currentIndex && 
					pf != null) {
					
					pf.setCaptionsVisible(captionsVisible, false);
				}
			}
			
			return true;
	
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
			return true;
			
		case R.id.share:
			Intent shareChooser = buildShareChooser(viewPager.getCurrentItem());
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handle the storage permission request
		switch (requestCode) {
			case 2 : {
				// The grant array can be empty when the request is cancelled, hence the length
				// check.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(viewPager.getCurrentItem());
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Defaults to visible, as in onCreate.
			captionsVisible = savedInstanceState.getBoolean(
					Photogallery_1594899982_4d57e6ad4d_Content.STATE_CAPTION_STATE, true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean(
				Photogallery_1594899982_4d57e6ad4d_Content.STATE_CAPTION_STATE, captionsVisible);
		}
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
		setContentView(R.layout.photo_main);
	}
	
	/* Internal classes */
	
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        
    	/**
         * This map keeps track of the photo fragments currently in this
         * pager's page history.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = 
        	new HashMap<Integer, WeakReference<Fragment>>();
    	
    	public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
        	super.destroyItem(container, position, object);
        	// The reference is cleared but the map entry stays, so later lookups see null until
        	// the page is instantiated again.
        	WeakReference<Fragment> fragWeakRef = fragmentRefs.get(position);
        	
        	//Clear the weak reference, if any
        	if (fragWeakRef != null) {
        		fragWeakRef.clear();
        	}
        }
        
        @Override
        public final int getCount() {
        	return getResources().getStringArray(R.array.Photogallery_1594899982_4d57e6ad4d_photo_files).length;
        }
        
        @Override
        public final Fragment getItem(int position) {

        	// Get the list of resources required to create the photo view fragment
    		final Resources resources = getResources();

    		if (resources == null) {
    			return null;
    		}

    		final String photoFiles[] = resources
    				.getStringArray(R.array.Photogallery_1594899982_4d57e6ad4d_photo_files);
    		final String photoTitles[] = resources
    				.getStringArray(R.array.Photogallery_1594899982_4d57e6ad4d_photo_titles);
    		final String photoCaptions[] = resources
    				.getStringArray(
    						R.array.Photogallery_1594899982_4d57e6ad4d_photo_captions);

    		// Titles and captions are indexed by the same position, so each array must be at least
    		// as long as the file array, whose length is the page count.
    		if (photoFiles == null || photoTitles == null || photoCaptions == null) {
    			return null;
    		}

    		return PhotoViewerFragment.newInstance
    				(
    						"Photogallery_1594899982_4d57e6ad4d/gallery_4/" +
    						photoFiles[position],
    						photoTitles[position],
    						photoCaptions[position],
    						captionsVisible, 
    						imageCache
    				);
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
        	//Instantiate the fragment via the super class
        	Object object = super.instantiateItem(container, position);
        	
        	//If the object is a valid fragment, then hold a weak reference to it so that 
        	// it can get garbage collected when destroyItem is called on it
        	if (object != null) {
        		// Every page is a PhotoViewerFragment, as created by getItem.
        		Fragment fragment = (PhotoViewerFragment) object;
        	
        		//Clear any old weak reference corresponding to the specified position
        		WeakReference<Fragment> fragWeakRef = fragmentRefs.get(position);
        	
        		if (fragWeakRef != null) {
        			fragWeakRef.clear();
        		}
        	
        		// Replaces the entry so the map holds only the newest fragment for each page.
        		fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
        	}

        	return object;
        }
    }
}
