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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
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
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail screen that pages through the gallery photos one fragment per photo, with caption
 * toggling, sharing and setting a photo as wallpaper. Caption visibility survives recreation under
 * the "CaptionState" key.
 */
public class Photogallery_1594899983_e3e0fa1293_Content extends AndromoActivity implements
	ViewPager.OnPageChangeListener {

	private static AndromoActivity.ParentActivityResolver navigationHelper = new AndromoActivity.ParentActivityResolver();

	/**
	 * The adapter that provides a fragment for each photo in the gallery.
	 */
	PhotoPagerAdapter pagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	PhotoViewPager photoPager;
	int selectedPosition = -1;
	private int permissionRequestCode;
	private boolean restoreIndexOnCreate = true;
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	private boolean wallpaperSetPending = false;
	private boolean captionsVisible = captionsEnabled;
	private ImageCache imageCache = null;

	/**
	 * Returns the app bar title to be used for analytics tracking.
	 * 
	 * @return Title of the detail activity for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1594899983_e3e0fa1293_activity_title);
	}

	/**
	 * Returns the activity type to be used for analytics tracking.
	 * 
	 * @return Activity type to be used for analytics tracking
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		int resourceId = super.getDetailOverridesResId();

		// Swaps each unpinned detail style for its pinned counterpart. Any other style is returned
		// unchanged.
		if (resourceId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resourceId = R.style.DetailOverrides_PinnedWithBackgroundImage;

		} else if (resourceId == R.style.DetailOverrides_UnpinnedNoImage) {
			resourceId = R.style.DetailOverrides_PinnedNoImage;
		}

		return resourceId;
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handle the back-button and other hardware key events
	 */
	@Override
	public void onBackPressed() {
		// Do not intercept any hardware button press. Pass it on.
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Get the position of the photo associated with the context menu item
		// selected by the user
		int selectedPosition = photoPager.getCurrentItem();

		if (selectedPosition != -1) {
			// Respond to the user's choice
			switch (menuItem.getGroupId()) {
			// Group ids 1 and 3 match the ones added in onCreateContextMenu. Group 2 is never
			// added here but is still consumed.
			case 1:
				if (wallpaperEnabled) {
					// Set the photo as wallpaper
					requestStoragePermission();
				}
				return true;
			case 2:
				// No action for this group
				return true;
			case 3:
				if (shareEnabled) {
					// Send the photo
					Intent shareIntent = createShareChooser(selectedPosition);

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
			}
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Photogallery_1594899983_e3e0fa1293_activity_title);

		// A missing key defaults to visible, whatever captionsEnabled says.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState",
					true);
		} else {
			captionsVisible = captionsEnabled;
		}

		imageCache = ImageCache.getInstance(this);

		// Set up a receiver to report when the wallpaper has been changed
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
		// registered throws IllegalArgumentException, so both calls must stay together.
		registerReceiver(wallpaperChangeReceiver, filter);

		// Create the adapter that will return a fragment for each item in the
		// photo reel
		pagerAdapter =
				new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager.
		photoPager = findViewById(R.id.pager);
		// 16dp converted to pixels for the gap between pages. For example, density 2.0 gives 32px,
		// and the cast truncates any fraction.
		int gutter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		photoPager.setPageMargin(gutter);
		photoPager.setAdapter(pagerAdapter);
		photoPager.setOnPageChangeListener(this);

		// The start page comes from the "index_position" extra. A missing extra or -1 leaves the
		// pager on its default page, and false jumps without scrolling animation.
		if (restoreIndexOnCreate) {
			Bundle extras = getIntent().getExtras();
			int startPageIndex = (extras != null) ? extras.getInt(
					"index_position", -1) : -1;

			if (startPageIndex != -1) {
				photoPager.setCurrentItem(startPageIndex, false);
			}
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		// Captions and wallpaper items are removed when disabled. Share is added in code with
		// R.id.share so onOptionsItemSelected handles it.
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share,
					0, R.string.options_menu_share);

            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get the position of the photo associated with the options menu item
		// selected by the user
		switch (item.getItemId()) {
		case R.id.captions:
			captionsVisible = !captionsVisible;

			// Only the visible page animates the caption change. Other live fragments switch
			// instantly. Fragments already released pick up captionsVisible from getItem when
			// recreated.
			int currentPageIndex = photoPager.getCurrentItem();

			refreshFragment(currentPageIndex, captionsVisible, true);

			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment cachedFragment = null;
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);

				if (ref != null) {
					cachedFragment = ref.get();
				}

				PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;

				if (i != currentPageIndex && fragment != null) {
					fragment.setCaptionsVisible(captionsVisible, false);
				}
			}

			return true;
		case R.id.set_as_wallpaper:
			requestStoragePermission();
			return true;
		case R.id.share:
			Intent shareChooser = createShareChooser(photoPager.getCurrentItem());
			if (shareChooser != null)
				startActivity(shareChooser);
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
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 2 is the one used by requestStoragePermission. Only one permission is requested, so
		// only the first result is checked.
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(photoPager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the same key as onCreate so caption state is consistent whichever restores last.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState",
					true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putBoolean("CaptionState", captionsVisible);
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

	@Override
	public final void onPageScrollStateChanged(int state) {
		// Do nothing
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Updates this page and the next. refreshFragment ignores position + 1 past the last page.
		refreshFragment(position, captionsVisible, false);
		refreshFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clear the pager's current photo view when a new page is selected
		photoPager.currentPhotoView = null;
		refreshFragment(position, captionsVisible, false);
	}

	/**
	 * Positions outside the adapter's range are ignored. instantiateItem hands back the existing
	 * fragment when one is already held for the position.
	 */
	private void refreshFragment(int position, boolean captionsVisible,
			boolean animateCaption) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
					.instantiateItem(photoPager, position);

			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, animateCaption);
			}
		}
	}

	/**
	 * With the permission already held, the wallpaper is applied at once. Otherwise the outcome
	 * arrives in onRequestPermissionsResult under request code 2.
	 */
	private void requestStoragePermission() {
		// Check if the app has permission to save results to external storage
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Display rationale if necessary (if the user has previously
			// denied the permission request)
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog,
									int which) {
								// The same listener serves both dialog buttons, and only OK goes
								// on to request the permission.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat
											.requestPermissions(
													Photogallery_1594899983_e3e0fa1293_Content.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													permissionRequestCode);
								}
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
		} else {
			applyWallpaper(photoPager.getCurrentItem());
		}
	}

	/**
	 * Copies the photo's asset into a subfolder of the public Pictures directory and returns its
	 * file URI, or null when the index has no asset path. The asWallpaper flag only picks the base
	 * name: "wallpaper" plus the asset's extension when true, the asset's own name otherwise. An
	 * existing file is kept and a numbered name is used instead.
	 */
	private Uri exportPhoto(int itemIndex, boolean asWallpaper) {
		// Get the asset path for this photo
		String photoAssetPath = getPhotoAssetPath(itemIndex);

		if (photoAssetPath != "") {
			Uri sourceUri = Uri.parse(photoAssetPath);

			if (sourceUri != null) {
				String fileName = sourceUri.getLastPathSegment();
				String fileType = fileName.substring(fileName.lastIndexOf("."));

				// Set up the file type, name and path
				if (asWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileType = ".jpg";
					} else {
						fileType = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileType = ".jpg";
					}
				}

				File destDirectory = null;

				// getExternalStoragePublicDirectory exists from API 8. Older builds build the same
				// Pictures path by hand so both branches land in the same folder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					destDirectory = new File(
							Environment
									.getExternalStoragePublicDirectory(
											Environment.DIRECTORY_PICTURES),
							File.separator + "Kamen R Wallpaper Series");
				} else {
					destDirectory = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ "Pictures"
							+ File.separator + "Kamen R Wallpaper Series");
				}

				// Create the folder where the photo is to be saved (if it does
				// not already exist)
				if (!destDirectory.exists()) {
					destDirectory.mkdirs();
				}

				// Check if a photo with that name already exists in the
				// directory
				String destPath = destDirectory.getAbsolutePath();
				String destFilePathUri = null;

				if (destPath != null) {
					destFilePathUri = buildUniqueFileUri(destPath, fileName,
							fileType);
				}

				// Parse the destination file path URI
				Uri destUri = null;
				File destFile = null;

				if (destFilePathUri != null) {
					// Parse the file path URI
					destUri = Uri.parse(destFilePathUri);

					// Path in Uri form
					if (destUri != null) {
						// File in File form; also the form to be consumed by
						// copyAssetToFile
						destFile = new File(destUri.getPath());
					}
				}

				// An IOException from the copy is caught here: the media scan is skipped and the
				// partial copy removed, so findMediaUri finds no file to offer.
				if (destFile != null) {
					try {
						copyAssetToFile(getResources().getAssets()
								.openFd(photoAssetPath), destFile);
						// Let the system know a new picture has been created
						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
						// Tells the media scanner about the new file so gallery apps and the
						// MediaStore lookup in findMediaUri can see it.
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
						destFile.delete();
					}

				}

				return destUri;
			}
		}

		return null;
	}

	/**
	 * Maps a file path to a MediaStore content URI by matching the DATA column. It reuses an
	 * existing row's id and otherwise inserts a row, but only if the file exists. It returns null
	 * when neither applies.
	 */
	private static Uri findMediaUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Uri mediaUri = null;
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID }, MediaStore.Images.Media.DATA
						+ "=? ", new String[] { filePath }, null);

		// Return the row ID as a Uri instance if a corresponding item is found
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			mediaUri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(id));
		}
		// Otherwise insert a new entry
		else if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			mediaUri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		if (cursor != null) {
			cursor.close();
		}
		return mediaUri;
	}

	private static String buildUniqueFileUri(String destDirPath, String fileName,
			String fileExt) {
		int occurredTimes = 0;
		String baseName = fileName;
		String extension = fileExt;
		String currentName = fileName + fileExt;
		File file = new File(destDirPath, currentName);

		while (file.exists()) {
			occurredTimes++;
			currentName = baseName + occurredTimes + extension;
			file = new File(destDirPath, currentName);
		}

		return "file://" + destDirPath + File.separator + currentName;
	}

	/**
	 * Streams the asset into the file in 8 KB chunks. IOExceptions are logged and rethrown so
	 * exportPhoto skips the media scan broadcast.
	 */
	private static void copyAssetToFile(AssetFileDescriptor srcAsset,
			File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8192];

			in = new BufferedInputStream(srcAsset.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));

			for (;;) {
				int read = in.read(buffer);

				if (read == -1) {
					break;
				}

				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).create().show();
	}

	/**
	 * Copies the asset into the app's private files directory under a name made of the current
	 * time in milliseconds plus the asset's extension. It shares that file through a FileProvider
	 * URI with read permission granted. Any failure returns null and the caller then starts
	 * nothing.
	 */
	private Intent createShareIntent(int selectedPosition) {
		// Send the photo
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			// Get the asset path for the selected photo
			String selectedPhotoAssetPath = getPhotoAssetPath(selectedPosition);

			if (selectedPhotoAssetPath != "") {
				// Get the content URI for the selected image to share
				String ext = selectedPhotoAssetPath
						.substring(selectedPhotoAssetPath.lastIndexOf("."));
				String currentName = System.currentTimeMillis() + ext;
				File outputFile = new File(getFilesDir(), currentName);

				try {
					byte[] buffer = new byte[1024];
					try (InputStream in = getAssets().open(selectedPhotoAssetPath);
							FileOutputStream ostream = new FileOutputStream(outputFile)) {
						for (;;) {
							int n = in.read(buffer, 0, 1024);

							// A read of zero or less ends the copy, covering end of stream (-1).
							if (n <= 0) {
								break;
							}

							ostream.write(buffer, 0, n);
						}
					}
					// The authority is the package name plus ".provider" and must match the
					// provider declared for this app.
					Uri imageUri = FileProvider.getUriForFile(
							getApplicationContext(), getPackageName()
									+ ".provider", outputFile);

					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// Send the image
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

					return shareIntent;
				} catch (Exception ex) {
					return null;
				}
			}
		}
		return null;
	}

	private Intent createShareChooser(int selectedPosition) {
		if (shareEnabled) {
			Intent shareIntent = createShareIntent(selectedPosition);

			if (shareIntent != null) {
				// Create a chooser for the share intent and show it
				return Intent
						.createChooser(
								shareIntent,
								getString(R.string.share_using));
			}
		}

		return null;
	}

	/**
	 * Returns the asset path for the index, or "" when the index is out of range. Callers test for
	 * "" before using the path.
	 */
	private String getPhotoAssetPath(int index) {
		// Get the source file's asset path
		String[] photoFileNames = getResources().getStringArray(
				R.array.Photogallery_1594899983_e3e0fa1293_photo_files);
		String photoAssetFolder = "Photogallery_1594899983_e3e0fa1293/gallery_7/";

		if (index >= 0 && index < photoFileNames.length) {
			String fileName = photoFileNames[index];

			if (!"".equals(fileName)) {
				return photoAssetFolder + fileName;
			}
		}

		return "";
	}

	/**
	 * On Gingerbread and later, or when WallpaperHelper asks for a chooser, the photo goes through
	 * setAsWallpaper (export and chooser). Otherwise the asset stream is handed straight to
	 * WallpaperManager.
	 */
	private void applyWallpaper(int selectedPosition) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					|| WallpaperHelper.useSetAsChooser()) {
				setAsWallpaper(selectedPosition);
			} else {
				String photoAssetPath = getPhotoAssetPath(selectedPosition);

				if (photoAssetPath != "") {
					try {
						// Set the stream as the source of the wallpaper
						wallpaperSetPending = true;

						InputStream in = getResources().getAssets()
								.open(photoAssetPath);

						try {
							WallpaperManager.getInstance(this).setStream(in);
						} finally {
							in.close();
						}

						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperSetPending = false;

						Toast.makeText(this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exports the photo as "wallpaper" with an extension, since wallpaperEnabled is true inside
	 * this branch. It resolves the MediaStore URI and offers ACTION_ATTACH_DATA through a chooser.
	 * If no activity can take the chooser, WallpaperHelper's fallback is used when available, else
	 * the asset is set directly.
	 */
	private void setAsWallpaper(int selectedPosition) {
		if (wallpaperEnabled) {
			// Get the asset path for the selected photo
			String selectedPhotoAssetPath = getPhotoAssetPath(selectedPosition);

			if (selectedPhotoAssetPath != "") {
				// Save the photo to the user's external storage
				Uri selectedPhotoUri = exportPhoto(selectedPosition,
						wallpaperEnabled);

				// Get the content URI for the file saved to external storage
				Uri imageUri = findMediaUri(this,
						new File(selectedPhotoUri.getPath()));

				if (imageUri != null) {
					// Let the user choose an app to set the photo with
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(imageUri, "image/*");
					// Some receiving apps read the type from this extra as well as from the
					// intent's data type.
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooseWallpaperIntent = Intent.createChooser(intent,
							getString(R.string.set_as_chooser_title));
					chooseWallpaperIntent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();

					try {
						startActivity(chooseWallpaperIntent);
					} catch (ActivityNotFoundException e) {
						if (WallpaperHelper.hasFallback()) {
							WallpaperHelper
									.openFallback(this);
						} else {
							try {
								if (selectedPhotoAssetPath != "") {
									try {
										// Set the stream as the source of the
										// wallpaper
										wallpaperSetPending = true;

										InputStream in = getResources()
												.getAssets().open(
														selectedPhotoAssetPath);

										try {
											WallpaperManager.getInstance(this)
													.setStream(in);
										} finally {
											in.close();
										}

										getActivityTitleForAnalytics();
									} catch (IOException ex) {
										wallpaperSetPending = false;

										Toast.makeText(
												this,
												R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException ex) {
								// Ignored
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Page count comes from the photo file array. fragmentRefs keeps weak references so the
	 * activity can reach live fragments without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends
			FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs =
				new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/*
		 * Drops the cached reference to the fragment at this position
		 */
		@Override
		public final void destroyItem(ViewGroup container,
				int position, Object object) {
			super.destroyItem(container, position, object);

			// The map entry stays but its reference is cleared, so later lookups get null from
			// get().
			WeakReference<Fragment> ref = fragmentRefs.get(position);

			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public final int getCount() {
			// Count the number of photos in the resource-backed array
			String[] fileNames = getResources().getStringArray(
					R.array.Photogallery_1594899983_e3e0fa1293_photo_files);

			return fileNames.length;
		}

		@Override
		public final Fragment getItem(int position) {
			// Retrieve the filename for the photo associated with the position
			// passed in
			Fragment photoFragment = null;
			Resources resources = getResources();

			if (resources != null) {
				String photoAssetFolder = "Photogallery_1594899983_e3e0fa1293/gallery_7/";

				// Get the photo filenames array from resources
				String[] photoFileNames = resources
						.getStringArray(R.array.Photogallery_1594899983_e3e0fa1293_photo_files);

				// Titles and captions are indexed by the same position, so both arrays need at
				// least as many entries as the file names array.
				String[] photoTitles = resources
						.getStringArray(R.array.Photogallery_1594899983_e3e0fa1293_photo_titles);

				String[] photoCaptions = resources
						.getStringArray(R.array.Photogallery_1594899983_e3e0fa1293_photo_captions);

				if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
					// Substitute the appropriate asset path and filename into
					// the photo descriptor
					String photoAssetPath = photoAssetFolder + photoFileNames[position];

					// Instantiate a new fragment specific to this photo
					photoFragment = PhotoViewerFragment.newInstance(
							photoAssetPath, photoTitles[position],
							photoCaptions[position],
							captionsVisible, imageCache);
				}
			}

			return photoFragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container,
				int position) {
			// Keep a weak reference to each instantiated fragment
			Object f = super
					.instantiateItem(container, position);

			if (f != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) f;

				// Any earlier reference for this position is cleared before the new one replaces
				// it.
				WeakReference<Fragment> oldRef = fragmentRefs.get(position);

				if (oldRef != null) {
					oldRef.clear();
				}

				fragmentRefs.put(position,
						new WeakReference<Fragment>(fragment));
			}

			return f;
		}
	}

	/**
	 * Shows the success toast only for wallpaper changes started by the stream path here, then
	 * resets the flag so each change toasts once.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver {

		private WallpaperChangeReceiver() {
			// Prevent this receiver from being instantiated from
			// outside this class
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Show a toast when the wallpaper change completes
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();

				wallpaperSetPending = false;
			}
		}
	}

}
