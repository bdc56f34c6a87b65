/*
 * Shows a fixed set of photos, stored as assets and listed in a string array resource, in a
 * swipeable pager with one viewer fragment per photo, and lets the user toggle captions, share a
 * photo or set it as wallpaper. The pager adapter builds each fragment from parallel arrays of
 * files, titles and captions, and keeps weak references to them so that caption changes can reach
 * pages that already exist. Wallpaper requests go through a storage permission check, then either
 * hand an exported copy to a "set as" chooser or stream the asset straight to the wallpaper
 * manager. A receiver registered in onCreate and unregistered in onDestroy reports success when
 * the pending flag is set. Sharing copies the asset into private storage and exposes it through a
 * FileProvider URI.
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
 * Displays the photos in a gallery. Fragments are used for the photos.
 */
public class Photogallery_1594899981_27fc1e70b5_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	int startIndex = -1;
	/**
	 * When true, onCreate moves the pager to the page given by the "index_position" intent extra.
	 */
	private boolean restoreIndex = true;
	/**
	 * Read once, when the activity is constructed; it gates the wallpaper menu entries and both
	 * wallpaper paths.
	 */
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	PhotoViewPager photoPager;
	PhotoPagerAdapter photoAdapter;
	/**
	 * The same instance has to be passed to registerReceiver in onCreate and unregisterReceiver in
	 * onDestroy, or the unregister call fails.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct setStream call and cleared on failure or by the receiver, so only a
	 * wallpaper change made here produces the success toast.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * Current caption state. onCreate and onRestoreInstanceState overwrite it from "CaptionState",
	 * the captions option toggles it, and getItem passes it to each new fragment.
	 */
	private boolean captionsVisible = captionsEnabled;

	/**
	 * One shared cache, handed to every fragment that getItem creates.
	 */
	private ImageCache imageCache = null;

	private static AndromoActivity.ParentActivityResolver reachabilityChecker = new AndromoActivity.ParentActivityResolver();

	/**
	 * Holds 2, the code that onRequestPermissionsResult checks before it continues to
	 * setWallpaper.
	 */
	private int permissionRequestCode;

	/**
	 * Copies the photo to the app's folder in the Pictures directory.
	 * @param photoIndex index of the photo within the gallery.
	 * @param forWallpaper whether the copy is named as a wallpaper.
	 * @return file URI of the image copy.
	 */
	private Uri exportPhotoToPictures(int photoIndex, boolean forWallpaper) {
		Uri newUri = null;
		String resFile = getPhotoPath(photoIndex);

		// Both branches below feed uniqueFileUri with a base name in fileName and an extension,
		// including its dot, in extension.
		if (resFile != "") {
			Uri resUri = Uri.parse(resFile);
			if (resUri != null) {
				String fileName = resUri.getLastPathSegment();
				// Takes the text from the last dot on, e.g. "photo.png" gives ".png"; the only
				// caller passes true, so the copy is named wallpaper.png, wallpaper1.png and so
				// on.
				String extension = fileName.substring(fileName.lastIndexOf("."));
				String defaultExtension = ".jpg";

				if (forWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						extension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						extension = defaultExtension;
					}
				} else if (fileName == null || "".equals(fileName)) {
					fileName = "image";
					extension = defaultExtension;
				}

				File destFolder;
				// Froyo added the public Pictures directory API; older releases build the same
				// Pictures path from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					destFolder = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
				} else {
					destFolder = new File(Environment.getExternalStorageDirectory() +
						File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
				}
				// The folder is created on first export so that uniqueFileUri can probe it for
				// existing names.
				if (!destFolder.exists())
					destFolder.mkdirs();

				String destUri = destFolder.getAbsolutePath();
				if (destUri != null) {
					destUri = uniqueFileUri(destUri, fileName, extension);
				}
				File destFile = null;
				if (destUri != null) {
					newUri = Uri.parse(destUri);
					if (newUri != null)
						destFile = new File(newUri.getPath());
				}

				if (destFile != null) {
					try {
						// AssetManager.openFd works only on assets stored uncompressed; otherwise
						// it throws an IOException, which the catch below handles.
						copyStream(getResources().getAssets().openFd(resFile), destFile);
						// Asks the media scanner to index the new file, so it can get a media
						// store row and show up in gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
					} catch (IOException e) {
						e.printStackTrace();
						// A partial copy is removed, so findOrInsertMediaUri finds no file to offer.
						destFile.delete();
					}
				}
			}
		}
		return newUri;
	}

	/**
	 * Looks up the media store row whose DATA column equals the file's absolute path and builds a
	 * content URI from its _ID. With no row and an existing file, it inserts a row holding only
	 * the path and returns the new URI. It returns null when there is neither, and closes the
	 * cursor in every case.
	 */
	private static Uri findOrInsertMediaUri(Context context, File imageFile) {
		String path = imageFile.getAbsolutePath();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
				new String[] { path }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			int id = cursor.getInt(idIndex);
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DATA, path);
			Uri insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (insertedUri != null) {
				uri = insertedUri;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}

	private static String uniqueFileUri(String dir, String name, String ext) {
		String fileName = name + ext;
		int version = 0;
		File trialFile = new File(dir, fileName);
		while (trialFile.exists()) {
			version++;
			fileName = name + version + ext;
			trialFile = new File(dir, fileName);
		}
		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * With the permission granted, sets the current page as wallpaper at once. Otherwise it
	 * requests the permission, after a rationale dialog when the system asks for one, and the
	 * grant comes back through onRequestPermissionsResult.
	 */
	private void checkPermissionThenSave() {
		permissionRequestCode = 2;
		int hasWriteExternalStoragePermission = ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener; only the positive button starts the
						// request, so Cancel leaves the wallpaper unset.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Photogallery_1594899981_27fc1e70b5_Content.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		} else {
			setWallpaper(photoPager.getCurrentItem());
		}
	}

	/**
	 * The range check drops positions such as position + 1 on the last page. instantiateItem
	 * returns the fragment the adapter already holds for that position, or creates one through
	 * getItem, and records it in the weak-reference map.
	 */
	private void updatePhotoFragment(int position, boolean captionState, boolean animate) {
		if (position >= 0 && position < photoAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)photoAdapter.instantiateItem(photoPager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionState, animate);
			}
		}
	}

	/**
	 * Copies in 8 KB chunks. Every IOException is printed and rethrown, so exportPhotoToPictures
	 * can delete the partial file.
	 */
	private static void copyStream(AssetFileDescriptor assetFile, File saveFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			try {
				in = new BufferedInputStream(assetFile.createInputStream());
				out = new BufferedOutputStream(new FileOutputStream(saveFile));
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	/**
	 * Both buttons call the same listener; the caller tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener actionClickListener) {
	  new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionClickListener)
	    .setNegativeButton(android.R.string.cancel, actionClickListener).create().show();
	}

	/**
	 * Returns null when sharing is off, the path is empty or any step throws. The asset is copied
	 * into private storage under the current time in milliseconds plus the asset's extension, e.g.
	 * "<millis>.png", so repeated shares get fresh names.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String resFile = getPhotoPath(position);

			if (resFile != "") {
				String extension = resFile.substring(resFile.lastIndexOf("."));
				String imageFileName = System.currentTimeMillis() + extension;
				File imageFile = new File(getFilesDir(), imageFileName);
				try {
					byte[] buffer = new byte[1024];
					try (InputStream in = getAssets().open(resFile);
							FileOutputStream fOut = new FileOutputStream(imageFile)) {
						int length = 0;
						while ((length = in.read(buffer, 0, 1024)) > 0)
							{
								fOut.write(buffer, 0, length);
							}
					}

					// The authority is the package name plus ".provider", which has to match a
					// FileProvider declared for this package, or getUriForFile throws and the
					// share is dropped.
					Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()
							+ ".provider", imageFile);

					// Lets the app chosen by the user read the private file through the content
					// URI.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				} catch (Exception e) {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	private Intent createShareChooser(int position) {
		Intent shareChooser = null;
		if (shareEnabled) {
			Intent shareIntent = createShareIntent(position);
			if (shareIntent != null) {
				shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return shareChooser;
	}

	/**
	 * Returns the asset-relative path, the folder plus the array entry, or "" when the position is
	 * out of range or the entry is empty; callers test for "" before using it.
	 */
	private String getPhotoPath(int position) {
		String photoPath = "";
		String[] photos = getResources().getStringArray(R.array.Photogallery_1594899981_27fc1e70b5_photo_files);

		if (position >= 0 && position < photos.length && !"".equals(photos[position])) {
			String foldername = "Photogallery_1594899981_27fc1e70b5/gallery_1/";
			photoPath = foldername + photos[position];
		}
		return photoPath;
	}

	private void setWallpaper(int position) {
		if (wallpaperEnabled) {
			// Gingerbread and newer, or devices the helper selects, use the "set as" chooser; only
			// older devices without that selection stream the asset directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
				setAsWallpaperViaChooser(position);
			} else {
				// Older devices set the wallpaper directly from the asset stream.
				String wallPath = getPhotoPath(position);
				if (wallPath != "") {
					try {
						// Set before setStream, so that the wallpaper-changed broadcast the call
						// triggers finds it true and shows the success toast.
						wallpaperSetPending = true;
						InputStream in = getResources().getAssets().open(wallPath);
						WallpaperManager wpMan = WallpaperManager.getInstance(this);
						try {
							wpMan.setStream(in);
						} finally {
							in.close();
						}
						getActivityTitleForAnalytics(); // Record usage
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Show the custom wallpaper chooser.
	 */
	private void setAsWallpaperViaChooser(int position) {
		// Exports a copy named as a wallpaper, resolves it to a media store content URI and offers
		// it through an ACTION_ATTACH_DATA chooser. If no activity can handle that, it falls back
		// as the comment below describes.
		if (wallpaperEnabled) {
			String resFile = getPhotoPath(position);

			if (resFile != "") {
				Uri exportedUri = exportPhotoToPictures(position, wallpaperEnabled);
				Uri imageUri = findOrInsertMediaUri(this, new File(exportedUri.getPath()));

				if (imageUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// Both grants let the receiving app open the media store URI, and the
					// "mimeType" extra repeats the type that setDataAndType already sets.
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					// NEW_TASK is added to the chooser intent.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics(); // Record usage
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// Fall back to the wallpaper picker, or set the wallpaper directly.
						if (WallpaperHelper.hasFallback()) {
							WallpaperHelper.openFallback(this);
						} else {
							try {
								String wallPath = getPhotoPath(position);
								if (wallPath != "") {
									try {
										wallpaperSetPending = true;
										InputStream in = getResources().getAssets().open(wallPath);
										WallpaperManager wpMan = WallpaperManager.getInstance(this);
										try {
											wpMan.setStream(in);
										} finally {
											in.close();
										}
										getActivityTitleForAnalytics(); // Record usage
									} catch (IOException ioe) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
								// Ignore exception
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1594899981_27fc1e70b5_activity_title);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Make sure the PhotoViewerFragment instances update their caption state as the user scrolls through photos.
		updatePhotoFragment(position, captionsVisible, false);
		// Position + 1 is the page sliding into view during a drag, so it shows the current
		// caption state before it settles.
		updatePhotoFragment(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Cleared on every page change, before the new page's caption state is applied.
		photoPager.currentPhotoView = null;

		updatePhotoFragment(position, captionsVisible, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is never added,
	 * and other groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedPosition = photoPager.getCurrentItem();
		if (selectedPosition != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						checkPermissionThenSave();
					}
					break;
				case 3:
					if (shareEnabled) {
						Intent shareChooser = createShareChooser(selectedPosition);
						if (shareChooser != null) {
							startActivity(shareChooser);
						}
					}
					break;
				case 2:
					// Not used
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Caption state is read before the adapter exists, so the first fragments getItem creates use
	 * it. The adapter has to be set before setCurrentItem. A missing "index_position" extra leaves
	 * -1, and the pager stays on page 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Photogallery_1594899981_27fc1e70b5_activity_title);

		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		imageCache = ImageCache.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, intentFilter);

		photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		photoPager = findViewById(R.id.pager);
		// The 16 dp page margin is converted to pixels, e.g. 32 px at a density of 2.0.
		photoPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		photoPager.setAdapter(photoAdapter);
		photoPager.setOnPageChangeListener(this);
		if (restoreIndex) {
			Bundle extras = getIntent().getExtras();
			int ndx = -1;
			if (extras != null) {
				ndx = extras.getInt("index_position", -1);
			}
			if (ndx != -1)
				photoPager.setCurrentItem(ndx, false);
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT); // Banner
	}

	/**
	 * Both items use id 0, so onContextItemSelected tells them apart by group id alone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	/**
	 * The inflated menu holds the captions and wallpaper items, removed here when disabled. The
	 * share item is added in code and always shown as an action with an icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		MenuItem item;
		if (shareEnabled) {
			item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				// This option should always be shown as an action.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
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
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result;

		switch (itemId) {
		case R.id.share:
			Intent shareChooser = createShareChooser(photoPager.getCurrentItem());
			if (shareChooser != null)
				startActivity(shareChooser);
			result = true;
			break;
		case R.id.set_as_wallpaper:
			checkPermissionThenSave();
			result = true;
			break;
		// The visible page toggles with animation. Other live pages change without it through the
		// weak references, which may already be cleared and then yield null. Pages created later
		// pick the state up from captionsVisible in getItem.
		case R.id.captions:
			captionsVisible = !captionsVisible;

			int currentPosition = photoPager.getCurrentItem();
			updatePhotoFragment(currentPosition, captionsVisible, true);

			for (int i = 0; i < photoAdapter.getCount(); i++) {
				Fragment cached = null;
				WeakReference<Fragment> weakRef = photoAdapter.fragments.get(i);
				if (weakRef != null)
					cached = weakRef.get();
				PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
				if (i != currentPosition)
					if (fragment != null)
						fragment.setCaptionsVisible(captionsVisible, false);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	    String[] permissions, int[] grantResults) {
		// Other request codes go to the base class. Only one permission is requested, so only the
		// first result is checked, and a denial does nothing.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

	    if (grantResults.length > 0
	      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	setWallpaper(photoPager.getCurrentItem());
	    }
	}

	/**
	 * Runs after onCreate and reads the same "CaptionState" key, so both paths give the same
	 * state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
			// Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read
			// back.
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

	/**
	 * Any wallpaper-changed broadcast that arrives while the flag is set shows one success toast
	 * and clears the flag; broadcasts while it is false are ignored.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * fragments maps a position to a weak reference to the fragment last instantiated there.
	 * destroyItem clears the reference but keeps the map entry, and instantiateItem replaces it,
	 * so a lookup can return a reference whose get() is null.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map <Integer, WeakReference <Fragment>> fragments;
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new HashMap <Integer, WeakReference <Fragment>> ();
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference <Fragment> weakRef = fragments.get (position);
			if (weakRef != null) {
				weakRef.clear();
			}
		}

		@Override
		public final int getCount() {
			// Reads the resource array on every call; the page count is the number of file
			// entries.
			return getResources().getStringArray(R.array.Photogallery_1594899981_27fc1e70b5_photo_files).length;
		}

		/**
		 * The files, titles and captions arrays are indexed in parallel, so titles and captions
		 * need an entry for every file. Unlike getPhotoPath, no empty-entry check is made here.
		 */
		@Override
		public final Fragment getItem(int position) {
			Resources r = getResources();
			String[] files, titles, descriptions;
			String photoPath = "";
			Fragment photoFragment = null;

			if (r == null)
				return null;

			files = r.getStringArray(R.array.Photogallery_1594899981_27fc1e70b5_photo_files);
			titles = r.getStringArray(R.array.Photogallery_1594899981_27fc1e70b5_photo_titles);
			descriptions = r.getStringArray(R.array.Photogallery_1594899981_27fc1e70b5_photo_captions);

			if (files == null || titles == null || descriptions == null)
				return null;

			String foldername = "Photogallery_1594899981_27fc1e70b5/gallery_1/";

			photoPath = foldername + files[position];
			photoFragment = PhotoViewerFragment.newInstance(photoPath, titles[position], descriptions[position], captionsVisible,
				imageCache);

			return photoFragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
				WeakReference<Fragment> weakRef = fragments.get (position);
				if (weakRef != null) {
					weakRef.clear();
				}
				fragments.put (position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}
	}

	/**
	 * Gives the base activity the class names held in the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Indicates whether the parent classes for this app are accessible.
	 * @return True if accessible, false if not.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart, e.g. UnpinnedNoImage becomes
	 * PinnedNoImage; any other id is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

}
