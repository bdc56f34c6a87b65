/*
 * Shows a grid of photos bundled as assets, opens a detail screen when one is tapped, and offers
 * long-press actions to set a photo as wallpaper or share it. The adapter takes thumbnail names
 * from one string array and loads them through an image cache, while the activity builds full-size
 * asset paths from another array by position. Setting a wallpaper first checks the write-storage
 * permission and keeps the chosen position in selectedItemId so the permission result can resume
 * the work. The wallpaperPending flag links the direct WallpaperManager path to
 * WallpaperChangedReceiver, which lives from onCreate until onDestroy.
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

public class Photogallery_1594899985_29346763d4
		extends AndromoActivity
		implements PhotoClickListener {
	protected RecyclerView.LayoutManager layoutManager;
	
	protected RecyclerView recyclerView;
	
	/**
	 * Holds -1 until onCreate reads the theme from preferences, so a later onCreate on the same
	 * instance skips the read.
	 */
	int themeResId = -1;
	
	/**
	 * Both flags are static and set when the class loads. They decide which context-menu entries
	 * appear and whether the matching actions run.
	 */
	private static boolean canSetWallpaper = !FeatureFlags.isWallpaperDisabled();
	
	private static boolean canShare = true;
	
	/**
	 * Set to 2 before the rationale dialog, which passes it to requestPermissions;
	 * onRequestPermissionsResult acts only on code 2.
	 */
	int permissionRequestCode;
	
	/**
	 * Keeps the long-pressed position across the asynchronous permission request so the wallpaper
	 * can be applied once access is granted.
	 */
	private int selectedItemId;
	
	private static AndromoActivity.ParentActivityResolver parentChecker;
	
	static {
		parentChecker = new AndromoActivity.ParentActivityResolver();
	}
	
	private int pendingIndex = -1;
	
	/**
	 * True from the moment a stream is handed to WallpaperManager until the change broadcast
	 * arrives or setting fails, so only requests made here produce the success toast.
	 */
	private boolean wallpaperPending = false;
	
	private final BroadcastReceiver wallpaperReceiver =
			new WallpaperChangedReceiver();
	
	private Uri exportWallpaperToGallery(int index, boolean forWallpaper) {
		String assetPath = getAssetPath(index);
		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			
			if (assetUri != null) {
				String assetName = assetUri.getLastPathSegment();
				// The extension keeps its dot, so "photo_03.jpg" yields ".jpg", which
				// buildUniqueFileUri appends to the base name.
				String type = assetName.substring(assetName.lastIndexOf("."));
				
				if (forWallpaper) {
					if (assetName != null && !"".equals(assetName)) {
						type = assetName.substring(assetName.lastIndexOf("."));
						assetName = "wallpaper";
					} else {
						assetName = "wallpaper";
						type = ".jpg";
					}
				} else if (assetName == null || "".equals(assetName)) {
					assetName = "image";
					type = ".jpg";
				}
				
				File saveDir = null;
				// From Froyo on, the platform resolves the public Pictures directory. Older builds
				// build the same path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					saveDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator +
							"Kamen R Wallpaper Series");
				} else {
					saveDir = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" + File.separator +
							"Kamen R Wallpaper Series");
				}
				
				if (!saveDir.exists()) {
					// mkdirs also creates any missing parent folders, so the copy below has a
					// directory to write into.
					saveDir.mkdirs();
				}
				
				String filePath = saveDir.getAbsolutePath();
				
				if (filePath != null) {
					filePath = buildUniqueFileUri(filePath, assetName, type);
				}
				
				Uri imageUri = null;
				File file = null;
				if (filePath != null) {
					imageUri = Uri.parse(filePath);
					if (imageUri != null) {
						file = new File(imageUri.getPath());
					}
				}
				
				if (file != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
						// Asks the media scanner to index the new file so gallery apps and the
						// media store can see it.
						Intent broadcastIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
						// A partial copy is removed, so findOrInsertMediaUri finds no file to offer.
						file.delete();
					}
				}
				return imageUri;
			}
		}
		return null;
	}
	
	/**
	 * Maps an image file to a media store content Uri by matching its absolute path in the DATA
	 * column. It returns the existing row's Uri when one is found. Otherwise it inserts a row
	 * holding only the path if the file exists, and returns null if it does not. The cursor is
	 * closed on every branch.
	 */
	private static Uri findOrInsertMediaUri(final Context context, File imageFile) {
		final String filePath = imageFile.getAbsolutePath();
		Uri result = null;
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			// We found the ID. Deliver it.
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			result = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(id));
			
		} else if (imageFile.exists()) {
			// We didn't see the file in the media database.
			// Insert the new file info and return that URI.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			
			result = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			result = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}
	
	private static String buildUniqueFileUri(String path, final String name,
			final String ext) {
		
		String filename = name + ext;
		
		File f = new File(path, filename);
		
		int counter = 0;
		
		// Append an increasing number until the file name is free
		while (f.exists()) {
			counter++;
			filename = name + counter + ext;
			
			f = new File(path, filename);
		}
		return "file://" + path + File.separator + filename;
	}
	
	/**
	 * Streams the asset into the file in 8 KB chunks. Any IOException is printed and rethrown, and
	 * the finally block closes both streams whether or not the copy succeeded.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destinationFile));
			while (true) {
				// read returns -1 at end of stream and may fill only part of the buffer, so only
				// bytesRead bytes are written.
				int bytesRead = is.read(buffer);
				if (bytesRead == -1) {
					break;
				}
				os.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Builds an assets-relative path from the full-size file list, or returns "" when that entry
	 * is blank. An index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	private String getAssetPath(int index) {
		String assetPath = "";
		String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1594899985_29346763d4_photo_files);
		if (!"".equals(photoFiles[index])) {
			assetPath += "Photogallery_1594899985_29346763d4/gallery_12/" + photoFiles[index];
		}
		return assetPath;
	}
	
	private void applyWallpaper(int index) {
		if (!canSetWallpaper) {
			return;
		}
		// Below Gingerbread, unless WallpaperHelper asks for the chooser, the wallpaper is set directly from the
		// asset stream. Otherwise the image is exported and handed to a "set as" chooser.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
				!WallpaperHelper.useSetAsChooser()) {
			String assetPath = getAssetPath(index);
			if (assetPath != "") {
				try {
					// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
					// triggers the success toast. On failure it is cleared again so no toast
					// appears later.
					wallpaperPending = true;
					InputStream wallpaperStream = getResources().getAssets().open(assetPath);
					WallpaperManager manager = WallpaperManager.getInstance(this);
					try {
						manager.setStream(wallpaperStream);
					} finally {
						// Closes the asset stream whether setStream succeeded or threw.
						wallpaperStream.close();
					}
					
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			launchSetAsWallpaper(index);
		}
	}
	
	/**
	 * Exports the asset, converts its file path to a media store content Uri, and offers it
	 * through an ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle
	 * the chooser, it opens the helper's fallback when there is one, and otherwise sets the
	 * wallpaper directly from the asset stream.
	 */
	private void launchSetAsWallpaper(int index) {
		if (!canSetWallpaper) {
			return;
		}
		String assetPath = getAssetPath(index);
		if (assetPath != "") {
			Uri wallpaperUri = exportWallpaperToGallery(index, canSetWallpaper);
			Uri mediaUri = findOrInsertMediaUri(this, new File(wallpaperUri.getPath()));
			if (mediaUri != null) {
				Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				wallpaperIntent.setDataAndType(mediaUri, "image/*");
				wallpaperIntent.putExtra("mimeType", "image/*");
				wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooserIntent = Intent.createChooser(wallpaperIntent,
						getString(R.string.set_as_chooser_title));
				// The chooser is started with FLAG_ACTIVITY_NEW_TASK, so the picked app opens in a
				// task of its own.
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException ae) {
					
					if (WallpaperHelper.hasFallback()) {
						WallpaperHelper.openFallback(this);
					} else {
						// Try to use legacy Wallpaper Manager to set the wallpaper
						// from the asset stream.
						try {
							if (assetPath != "") {
								try {
									wallpaperPending = true;
									InputStream wallpaperStream = getResources().getAssets().open(assetPath);
									WallpaperManager manager = WallpaperManager.getInstance(this);
									try {
										manager.setStream(wallpaperStream);
									} finally {
										wallpaperStream.close();
									}
									
									getActivityTitleForAnalytics();
								} catch (IOException e) {
									wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper,
											Toast.LENGTH_LONG).show();
								}
							}
						} catch (NullPointerException npe) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads the detail activity by class name and passes the tapped position as "index_position".
	 * CLEAR_TOP brings an existing instance to the front instead of stacking a new one. If the
	 * class cannot be found, the tap does nothing.
	 */
	@Override
	public final void onPhotoSelected(int index) {
		Class<?> cls;
		try {
			cls = Class.forName("com.bradavik.kamenrider.wallpapers.imdev.Photogallery_1594899985_29346763d4_Content");
			Intent intent;
			intent = new Intent(this, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", index);
			ActivityLauncher.start(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1594899985_29346763d4_activity_title);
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
		return parentChecker.isReachable(this,
				"material");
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
	 * The item id carries the adapter position and the group id picks the action, both set in
	 * onCreateContextMenu: 1 sets a wallpaper and 3 shares. An id of -1, which getAdapterPosition
	 * gives for an unbound holder, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (canSetWallpaper) {
					permissionRequestCode = 2;
					selectedItemId = index;
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						applyWallpaper(selectedItemId);
					} else {
						// When Android says a rationale should be shown, a dialog explains the
						// request first. Only OK then requests the permission, and Cancel leaves
						// it unrequested.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String message = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog,
										int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat
													.requestPermissions(
															Photogallery_1594899985_29346763d4.this,
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															permissionRequestCode);
											break;
										
										default:
											break;
									}
								}
							};
							
							new AlertDialog.Builder(this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok,
											dialogClick)
									.setNegativeButton(android.R.string.cancel,
											dialogClick).create().show();
						} else {
							// Without a rationale the request goes out at once with the same code
							// 2 that onRequestPermissionsResult handles.
							ActivityCompat
									.requestPermissions(
											this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											2);
						}
					}
				}
				break;
			case 2:
				break;
			case 3:
				Intent sendIntent = null;
				if (canShare) {
					// The shared stream is a content Uri made from the FileAssetProvider authority
					// plus the asset path. The MIME type is image/jpeg whatever the file's
					// extension, and the intent is wrapped in a chooser.
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("image/jpeg");
					String assetPath = getAssetPath(index);
					if (assetPath != "") {
						sendIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("content://com.bradavik.kamenrider.wallpapers.imdev.provider.FileAssetProvider/"
										+ assetPath));
						sendIntent = Intent.createChooser(sendIntent,
								getString(R.string.share_using));
					} else {
						sendIntent = null;
					}
				} else {
					sendIntent = null;
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Reacts to any wallpaper change, but toasts only while a request from this screen is pending.
	 * Clearing the flag keeps later changes made by other apps silent.
	 */
	private final class WallpaperChangedReceiver
			extends
				BroadcastReceiver {
		private WallpaperChangedReceiver() {
			
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Feeds the grid from the photo_index_files array, which holds the thumbnail names, not the
	 * full-size list that getAssetPath reads. The item count is that array's length.
	 */
	public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnailView = null;
			private PhotoClickListener clickListener;
			
			public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);
				// A long-press menu is attached only when at least one action is enabled, so with
				// both off items respond just to taps.
				if (canSetWallpaper || canShare) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnailView = itemView.findViewById(R.id.thumbnail);
				if (thumbnailView != null) {
					// Makes the thumbnail a square of thumbnailSize, the column width onCreate
					// computed.
					thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}
			
			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					// The adapter position serves as the photo index in both arrays and in the
					// detail screen's "index_position" extra.
					int position = getAdapterPosition();
					clickListener.onPhotoSelected(position);
				}
			}
			
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (canSetWallpaper) {
					// The group id 1 or 3 and the position as item id are exactly what
					// onContextItemSelected decodes.
					menu.add(1, position, 0,
							R.string.photo_context_menu_wallpaper);
				}
				if (canShare) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
		
		private final LayoutInflater layoutInflater;
		
		private ImageCache imageCache = null;
		
		int photoArrayResId = R.array.Photogallery_1594899985_29346763d4_photo_index_files;
		
		Resources resources;
		
		String[] photoFileNames;
		
		private int thumbnailSize;
		
		private PhotoClickListener clickListener;
		
		public PhotoIndexAdapter(Context activity, int thumbnailSize, PhotoClickListener clickListener) {
			layoutInflater = LayoutInflater.from(activity);
			imageCache = ImageCache.getInstance(activity);
			resources = activity.getResources();
			photoFileNames = resources.getStringArray(photoArrayResId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}
		
		@Override
		public final int getItemCount() {
			return photoFileNames.length;
		}
		
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
			if (holder != null && holder.thumbnailView != null) {
				String filename = "Photogallery_1594899985_29346763d4/gallery_12/" + photoFileNames[position];
				ImageLoadTask task = new ImageLoadTask(holder.thumbnailView, filename);
				// The view's tag holds the filename while no drawable is set. When the cache
				// already has the image, it is shown at once and the tag is cleared.
				holder.thumbnailView.setTag(filename);
				BitmapDrawable drawable = imageCache.getDrawable(filename, task);
				if (drawable != null) {
					holder.thumbnailView.setImageDrawable(drawable);
					holder.thumbnailView.setTag(null);
				}
			}
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View gridEntryLayout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
			return new PhotoViewHolder(gridEntryLayout, thumbnailSize, clickListener);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter =
				new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before anything else in onCreate and removed in onDestroy, so it lives for
		// the whole life of the activity.
		registerReceiver(wallpaperReceiver, filter);
		
		// The theme is read only once per instance.
		if (themeResId == -1) {
			themeResId =
					PreferenceReader.getThemeResId(this);
		}
		
		setToolbarTitle(R.string.Photogallery_1594899985_29346763d4_activity_title);
		
		recyclerView =
				findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();
			// A thumbnail starts at a third of the shorter side and the column count is rounded up
			// to fill the width. For 1000x1800: min(333, 600) = 333, 1000/333 = 3, 3 < 3.003 gives
			// 4 columns, and the final size is 1000/4 = 250.
			thumbnailSize = Math.min(display.getWidth() / 3,
					display.getHeight() / 3);
			spanCount = display.getWidth() / thumbnailSize;
			double currentSpanCount = spanCount;
			double width = display.getWidth();
			double size = thumbnailSize;
			// Add a column when the width is not an exact multiple, then shrink thumbnails to fit
			if (currentSpanCount < (width / size)) {
				spanCount++;
			}
			thumbnailSize = display.getWidth() / spanCount;
			
			recyclerView.setHasFixedSize(true);
			// layoutType starts as 1 and is not changed in this class, so the grid branch is taken
			// here.
			switch (layoutType) {
				case 0:
					// Linear
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					// Grid
					layoutManager = new GridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			
			recyclerView.setLayoutManager(layoutManager);
			adapter =
					new PhotoIndexAdapter(this, thumbnailSize, this);
			// Spacing is added only in grid mode, where columns sit side by side.
			if (layoutType == 1) {
				recyclerView
						.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
			recyclerView.setAdapter(adapter);
		}
		
		// Loads an ad into contentAdLayout. onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	PhotoIndexAdapter adapter;
	
	private int spanCount = 0;
	
	private int layoutType = 1;
	
	private int thumbnailSize = 0;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(wallpaperReceiver);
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
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Resumes the wallpaper action for the stored selectedItemId only when the first result is
		// a grant. A denial or an empty result does nothing, and other codes go to the superclass.
		if (requestCode == 2) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(selectedItemId);
			}
			return;
		}
		
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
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
		// Supplies the layout that holds the recycler and the ad container that onCreate looks up.
		setContentView(R.layout.photo_index_main);
	}
}
