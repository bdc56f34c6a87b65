/*
 * Shows a swipeable gallery of photos stored as app assets. There is one fragment page per entry
 * of a string-array resource, and the user can toggle captions, share the current photo or set it
 * as wallpaper. The pager adapter builds pages from parallel arrays of file names, titles and
 * captions. It keeps weak references to them so a caption toggle can reach pages already created,
 * and page-change callbacks push the shared captionsVisible flag to pages as they come into view.
 * Wallpaper requests pass a storage-permission check whose answer arrives in
 * onRequestPermissionsResult. They then either stream the asset to WallpaperManager or export it
 * to public storage and offer it through an ACTION_ATTACH_DATA chooser. A receiver registered in
 * onCreate and removed in onDestroy shows a toast when a wallpaper change follows a direct set.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1594899983_88ceb73c37_Content
    extends AndromoActivity
    implements ViewPager.OnPageChangeListener {
  /**
   * The helper for resolving implicit parent activity inheritance.
   */
  private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

  /**
   * Bundle key for captionsVisible: written in onSaveInstanceState, read back in onCreate and
   * onRestoreInstanceState, with true as the default when the key is absent.
   */
  private static final String CAPTION_PREF_KEY = "CaptionState";
  private static final boolean CAPTIONS_AVAILABLE = true;
  private static final boolean DEFAULT_USE_INTENT_INDEX = true;
  private static final boolean SHARE_ALLOWED = true;
  private static final boolean HANDLE_WINDOW_COLOR = false;

  private boolean captionsAvailable = CAPTIONS_AVAILABLE;
  private ImageCache photoInfoProvider = null;
  private boolean useIntentIndex = DEFAULT_USE_INTENT_INDEX;
  /**
   * Evaluated once per instance at construction; the wallpaper menu entries and both wallpaper
   * paths check this value.
   */
  private boolean wallpaperAllowed = !FeatureFlags.isWallpaperDisabled();
  private boolean shareAllowed = SHARE_ALLOWED;

  /**
   * Request code handed to requestPermissions; it is set to 2 here, and onRequestPermissionsResult
   * only acts on 2.
   */
  private int storagePermissionRequestCode;

  /**
   * Starts equal to captionsAvailable, then onCreate overwrites it from saved state when there is
   * any.
   */
  private boolean captionsVisible = captionsAvailable;

  /**
   * A BroadcastReceiver that confirms a wallpaper change we started.
   */
  final class WallpaperSetReceiver extends BroadcastReceiver
  {
    /**
     * Every ACTION_WALLPAPER_CHANGED broadcast arrives here, including changes made elsewhere. The
     * flag limits the toast to changes that follow a direct setStream call from this activity, and
     * clearing it makes any later broadcast silent until the next direct set.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      if (wallpaperSetPending)
      {
        Toast.makeText(context, R.string.wallpaper_set_successfully,
            Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }

  /**
   * One receiver per activity instance; the same object must be passed to unregisterReceiver in
   * onDestroy as was registered in onCreate.
   */
  private final BroadcastReceiver wallpaperChangeReceiver =
      new WallpaperSetReceiver();
  /**
   * True only between starting a direct setStream call and either the confirming broadcast or an
   * IOException; the chooser route never sets it, so that route shows no toast here.
   */
  private boolean wallpaperSetPending = false;

  /**
   * Shared entry point for the options menu and the context menu. When WRITE_EXTERNAL_STORAGE is
   * already granted it sets the wallpaper for the current page at once. Otherwise it requests the
   * permission, possibly after a rationale dialog, and the wallpaper is set later from
   * onRequestPermissionsResult using whatever page is current at that time.
   */
  private void setWallpaperWithPermission()
  {
    storagePermissionRequestCode = 2;
    // check if we have needed permission
    if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {

      // if we don't, determine if we should show need for permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // show a rationale and then request
        showPermissionRationale(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              // The same listener serves both dialog buttons; only the positive button issues the
              // request, so cancelling leaves the wallpaper unchanged.
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                  ActivityCompat.requestPermissions(
                      Photogallery_1594899983_88ceb73c37_Content.this,
                      new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      storagePermissionRequestCode);
                }
              }
            });
      }
      else
      {
        // otherwise request the permission
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            2);
      }
    }
    else
    {
      setWallpaperDirect(photoPager.getCurrentItem());
    }
  }

  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener listener)
  {
    // Both buttons share one listener, which tells them apart through the which argument.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).create().show();
  }

  /**
   * Adapter to back up the ViewPager, one PhotoViewerFragment per photo.
   */
  PhotoPagerAdapter pagerAdapter;

  /**
   * FragmentStatePagerAdapter may destroy and later re-create pages that are off screen, so
   * fragmentRefs keeps only weak references keyed by position.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Maps a position to the most recent fragment instantiated there. Entries are cleared but
     * never removed, so a lookup can return a reference whose get() yields null.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);
      // Clears the reference after super has removed the page, so the caption loop in
      // onOptionsItemSelected skips destroyed fragments.
      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null)
      {
        ref.clear();
      }
    }

    @Override
    public final int getCount()
    {
      // Re-read from resources on each call. The titles and captions arrays must be at least this
      // long, because getItem indexes all three with the same position.
      return getResources().getStringArray(R.array.Photogallery_1594899983_88ceb73c37_photo_files).length;
    }

    @Override
    public final Fragment getItem(int position)
    {
      Resources res = getResources();
      if (res != null)
      {
        // The three arrays are parallel: index i gives the file, title and caption of page i. A
        // shorter titles or captions array throws ArrayIndexOutOfBoundsException at the index
        // lookup below.
        String[] fileNames = res.getStringArray(R.array.Photogallery_1594899983_88ceb73c37_photo_files);
        String[] titles = res.getStringArray(R.array.Photogallery_1594899983_88ceb73c37_photo_titles);
        String[] descriptions =
            res.getStringArray(R.array.Photogallery_1594899983_88ceb73c37_photo_captions);

        if (fileNames != null && titles != null && descriptions != null)
        {
          // The asset path is built the same way as in photoAssetPath; for example, a file entry
          // "a.jpg" becomes the gallery_6 subfolder path ending in "/a.jpg". Each new page also
          // takes the current captionsVisible value, so pages created after a toggle already match
          // it.
          return PhotoViewerFragment.newInstance("Photogallery_1594899983_88ceb73c37/gallery_6/" +
                  fileNames[position],
              titles[position], descriptions[position], captionsVisible, photoInfoProvider);
        }
      }
      // Reached only when resources or an array are unavailable.
      return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      // Super returns the fragment the adapter still holds for this position, or creates one
      // through getItem. Either way the stored reference is replaced, so fragmentRefs tracks the
      // live instance.
      Object fragment = super.instantiateItem(container, position);
      if (fragment != null)
      {
        // The cast holds because getItem only creates PhotoViewerFragment pages.
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null)
        {
          ref.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
      }
      return fragment;
    }
  }

  /**
   * The PhotoViewPager is the "main viewing area" for the gallery.
   */
  PhotoViewPager photoPager;

  int pendingIndex = -1;

  private void refreshPageFragment(int position, boolean captionState,
      boolean captionToggled)
  {
    // Out-of-range positions are ignored; for example, onPageScrolled passes position + 1 on the
    // last page, which equals getCount() and is skipped.
    if (position >= 0 && position < pagerAdapter.getCount())
    {
      // Goes through instantiateItem, so a page that does not exist yet is created rather than
      // skipped.
      PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
          .instantiateItem(photoPager, position);
      if (fragment != null)
      {
        // captionToggled is true only for the current page after the menu toggle; every other
        // caller passes false.
        fragment.setCaptionsVisible(captionState, captionToggled);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Photogallery_1594899983_88ceb73c37_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  @Override
  protected int getDetailOverridesResId()
  {
    // Maps the unpinned detail styles to their pinned counterparts, with or without background
    // image; any other style from the base class is returned unchanged.
    int detailOverrides = super.getDetailOverridesResId();

    if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    {
      detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
    }

    else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage)
    {
      detailOverrides = R.style.DetailOverrides_PinnedNoImage;
    }

    return detailOverrides;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return HANDLE_WINDOW_COLOR;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The candidate parent activities come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled;
    // The page currently shown in the pager is the one the wallpaper and share actions act on.
    int curPage = photoPager.getCurrentItem();
    if (curPage != -1)
    {
      // Group ids match the menu.add calls in onCreateContextMenu: group 1 is the wallpaper entry
      // and group 3 is the share entry. Any other group is passed to the base class.
      switch (item.getGroupId())
      {
      case 1:
        if (wallpaperAllowed)
        {
          setWallpaperWithPermission();
        }
        // Reported as handled even when wallpaperAllowed is false, so the base class never sees
        // this group.
        handled = true;
        break;
      case 2:
        handled = true;
        break;
      case 3:
        if (shareAllowed)
        {
          // Null when the asset copy fails; in that case the tap does nothing.
          Intent shareChooser = createShareChooser(curPage);
          if (shareChooser != null)
          {
            startActivity(shareChooser);
          }
        }
        handled = true;
        break;
      default:
        handled = super.onContextItemSelected(item);
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // In onCreate, captionsVisible and photoInfoProvider must be set before setAdapter below,
    // because getItem passes both to every page it creates.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Photogallery_1594899983_88ceb73c37_activity_title);
    // Saved state takes priority over captionsAvailable; a bundle without the key gives true.
    captionsVisible =
        (savedInstanceState != null) ? savedInstanceState.getBoolean(CAPTION_PREF_KEY, true)
            : captionsAvailable;
    photoInfoProvider = ImageCache.getInstance(this);
    IntentFilter wallchanged = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy.
    registerReceiver(wallpaperChangeReceiver, wallchanged);

    // the PhotoPagerAdapter will manage the actual ViewPager
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    photoPager = findViewById(R.id.pager);
    // Converts 16dp to pixels for the display density; for example, a density of 2.0 gives 32
    // pixels, and the cast truncates any fraction.
    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            16, getResources().getDisplayMetrics());
    photoPager.setPageMargin(margin);
    photoPager.setAdapter(pagerAdapter);
    // The activity itself receives page events so it can keep the caption state of pages in sync
    // while swiping.
    photoPager.setOnPageChangeListener(this);

    // If we have an Intent with index_position set as an extra, we will
    // start at that point
    if (useIntentIndex)
    {
      final Bundle intentExtras = getIntent().getExtras();
      // A missing Bundle or a missing index_position extra both yield -1, which leaves the pager
      // on its first page.
      final int startIndex = (intentExtras != null) ?
          intentExtras.getInt("index_position", -1) :
          -1;
      if (startIndex != -1)
      {
        // Passing false jumps straight to the page without a scroll animation.
        photoPager.setCurrentItem(startIndex, false);
      }
    }

    // loads the content ads into their layout
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View specificView,
      ContextMenu.ContextMenuInfo menuInfo)
  {
    // Menu ids are all 0 within their groups, so onContextItemSelected tells the entries apart by
    // group id.
    super.onCreateContextMenu(menu, specificView, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperAllowed)
    {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareAllowed)
    {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The inflated resource supplies the captions and wallpaper items; each is removed when its
    // feature is turned off.
    super.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null)
    {
      if (!captionsAvailable)
      {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperAllowed)
      {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareAllowed)
    {
      // The share item is added in code rather than in the menu resource; onOptionsItemSelected
      // matches it through R.id.share.
      MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE,
          R.string.options_menu_share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Loads the content ad into the same layout that onCreate filled.
    super.onDelayedAdLoad();

    // loads the content ads again after the delay
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

  }


  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Unregisters after super.onDestroy, matching the registration in onCreate.
    unregisterReceiver(wallpaperChangeReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    int itemId = item.getItemId();
    // There is no wallpaperAllowed check here because onCreateOptionsMenu removes this item when
    // wallpaper is not allowed.
    if (itemId == R.id.set_as_wallpaper)
    {
      setWallpaperWithPermission();
      handled = true;
    }
    else if (itemId == R.id.share)
    {
      Intent shareChooser = createShareChooser(photoPager.getCurrentItem());
      if (shareChooser != null)
        startActivity(shareChooser);
      handled = true;
    }
    else if (itemId == R.id.captions)
    {
      // The toggle works in three steps: the current page is refreshed with captionToggled set,
      // other live pages get a non-toggled update, and pages not yet created pick up the flag in
      // getItem or the scroll callbacks.
      captionsVisible = !captionsVisible; // flip visibility
      int curItem = photoPager.getCurrentItem();
      // force a refresh of the current item, in case it isn't part of the cache
      refreshPageFragment(curItem, captionsVisible, true);
      // loop over the cached fragments and perform a non-forced update
      for (int a = 0; a < pagerAdapter.getCount(); a++)
      {
        Fragment fragment = null;
        WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(a);
        if (ref != null)
        {
          fragment = ref.get();
        }
        // Casting null gives null, which the check below skips.
        PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
        // don't process the currently displayed fragment for the non-forced update;
        // fragments not in the cache are refreshed by the page scroll callback
        if ((a != curItem) && pvf != null)
        {
          pvf.setCaptionsVisible(captionsVisible, false);
        }
      }
      handled = true;
    }
    else
    {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public final void onPageScrollStateChanged(int state)
  {
    // intentionally left blank
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    // During a drag, both the page on the left and the one to its right are refreshed, so the page
    // sliding into view already shows the current caption state.
    refreshPageFragment(position, captionsVisible, false);
    refreshPageFragment(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position)
  {
    photoPager.currentPhotoView = null;
    // force the refresh of the selected position
    refreshPageFragment(position, captionsVisible, false);
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
    // Matches the request code used in setWallpaperWithPermission. An empty grantResults array, as
    // when the request is interrupted, or a denial leaves the wallpaper unchanged.
    case 2:
    {
      if ((grantResults.length > 0)
          && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        // Uses the page current when the answer arrives, which may differ from the page shown when
        // the user asked.
        setWallpaperDirect(photoPager.getCurrentItem());
      }
      break;
    }
    default:
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
    {
      // Same key and default as onCreate, applied before the base class restores its own state.
      captionsVisible = savedInstanceState.getBoolean(CAPTION_PREF_KEY, true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Written after super so the key goes into the same bundle the base class has filled.
      savedInstanceState.putBoolean(CAPTION_PREF_KEY, captionsVisible);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.photo_main);
  }

  /**
   * Wraps the share intent in a chooser. Returns null if it fails.
   * 
   * @param position
   *          the current position in the ViewPager
   * @return A chooser that will send the asset to any application capable of
   *         sharing, or null.
   */
  private Intent createShareChooser(int position)
  {
    Intent shareImageIntent = null;
    if (shareAllowed)
    {
      shareImageIntent = createShareIntent(position);
      if (shareImageIntent != null)
      {
        // Only a non-null intent is wrapped; null passes straight through to the caller.
        shareImageIntent = Intent.createChooser(shareImageIntent,
            getString(R.string.share_using));
      }
    }
    return shareImageIntent;
  }

  /**
   * Copies the asset to the app's files directory and builds a share intent
   * for it. Returns null if it fails.
   * 
   * @param position
   *          the current position in the ViewPager
   * @return An implicit Intent (no class defined) that will send the asset to
   *         any application capable of sharing.
   */
  private Intent createShareIntent(int position)
  {
    Intent shareImageIntent = null;
    if (shareAllowed)
    {
      shareImageIntent = new Intent(Intent.ACTION_SEND);
      shareImageIntent.setType("image/*");
      String assetPath = photoAssetPath(position);
      if (assetPath != "")
      {
        // The extension keeps its dot; for example, an asset path ending in "photo.png" gives
        // ".png".
        String extension = assetPath.substring(assetPath.lastIndexOf("."));
        // The name is the current time in milliseconds plus the extension, so each share writes a
        // new file into the app's private files directory.
        String destFileName = System.currentTimeMillis() + extension;

        try
        {
          File destFile = new File(this.getFilesDir(), destFileName);
          byte[] buffer = new byte[1024];
          // try-with-resources closes both streams even when the copy throws.
          try (InputStream in = getAssets().open(assetPath);
              FileOutputStream out = new FileOutputStream(destFile))
          {
            while (true)
            {
              int len = in.read(buffer, 0, buffer.length);
              // read returns -1 at end of stream; any value of 0 or less ends the copy.
              if (len <= 0)
              {
                break;
              }
              out.write(buffer, 0, len);
            }
          }

          // The authority must match a FileProvider declared in the manifest with a path that
          // covers getFilesDir(). Otherwise getUriForFile throws IllegalArgumentException, and the
          // catch below turns that into a null intent.
          Uri shareUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", destFile);
          // The read grant lets the app chosen by the user open the content Uri.
          shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareImageIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        }
        catch (Exception e)
        {
          // just fail if we can't share
          shareImageIntent = null;
        }
      }
      else
      {
        shareImageIntent = null;
      }
    }

    return shareImageIntent;
  }

  /**
   * Copies through an 8 KB buffer until read returns -1. Any IOException is printed and rethrown
   * unchanged, so the caller still sees the failure; the streams are closed in the finally block,
   * input first.
   */
  private static void copyAssetToFile(AssetFileDescriptor asset, File destFile) throws IOException
  {
      BufferedInputStream in = null;
      BufferedOutputStream out = null;
      try
      {
          byte[] buffer = new byte[8192];
          in = new BufferedInputStream(asset.createInputStream());
          out = new BufferedOutputStream(new FileOutputStream(destFile));
          while (true)
          {
              int len = in.read(buffer);
              if (len == -1)
              {
                  break;
              }
              out.write(buffer, 0,len);
          }
      }
      catch (IOException ioe)
      {
          ioe.printStackTrace();
          throw ioe; // rethrow the IOException
      }
      finally
      {
          try
          {
              if (in != null)
              {
                  in.close();
              }
              if (out != null)
              {
                  out.close();
              }
          }
          catch (IOException ioe)
          {
              ioe.printStackTrace();
              throw ioe; // rethrow closing IOException
          }
      }
  }

  private static String uniqueFileUri(String path, String baseName, String extension)
  {
      String dest = baseName + extension;
      File destFile = new File(path, dest);
      int i = 0;
      while (destFile.exists())
      {
          dest = baseName + ++i + extension;
          destFile = new File(path, dest);
      } 
    return "file://" + path + File.separator + dest;
  }

  private Uri exportPhotoToGallery(int position, boolean isWallpaper)
  {
      String assetPath = photoAssetPath(position);
      Uri contentUri = null;
      File destFile = null;
      String extension;
      String destDirPath;
      String destUri;

      if (assetPath != "")
      {
          Uri asset = Uri.parse(assetPath);
          if (asset != null)
          {
              // Uri.parse treats the relative asset path as segments, so the last segment is the
              // bare file name; for example, a path ending in "gallery_6/hero.png" gives
              // "hero.png".
              String baseName = asset.getLastPathSegment();
              extension = baseName.substring(baseName.lastIndexOf("."));
              if (isWallpaper)
              {
                  if (baseName == null || "".equals(baseName))
                  {
                      baseName = "wallpaper";
                      extension = ".jpg";
                  }
                  else
                  {
                      // For wallpapers only the extension is kept; for example, "hero.png" becomes
                      // base "wallpaper" with ".png", and uniqueFileUri then yields wallpaper.png,
                      // wallpaper1.png and so on.
                      extension = baseName.substring(baseName.lastIndexOf("."));
                      baseName = "wallpaper";
                  }
              }
              else
              {
                  if (baseName == null || "".equals(baseName))
                  {
                      baseName = "image";
                      extension = ".jpg";
                  }
              }

              File picturesDir;
              // Both branches lead to the same named subfolder; releases before FROYO lack
              // getExternalStoragePublicDirectory, so the path is built from the storage root by
              // hand.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
              {
                  picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kamen R Wallpaper Series");
              }
              else
              {
                  picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kamen R Wallpaper Series");
              }

              // create directory if it doesn't exist
              if (!picturesDir.exists())
              {
                  // mkdirs also creates any missing parent directories.
                  picturesDir.mkdirs();
              }

              destDirPath = picturesDir.getAbsolutePath();
              if (destDirPath != null)
              {
                  destUri = uniqueFileUri(destDirPath, baseName, extension);
              }
              else
              {
                  destUri = null;
              }
              if (destUri != null)
              {
                  contentUri = Uri.parse(destUri);
                  if (contentUri != null)
                  {
                      destFile = new File(contentUri.getPath());
                  }
              }

              if (destFile != null)
              {
                  try
                  {
                      AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(assetPath);
                      copyAssetToFile(assetFileDescriptor, destFile);
                      // Asks the media scanner to index the new file so gallery apps and the
                      // MediaStore lookup can find it.
                      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                  }
                  catch (IOException e)
                  {
                      e.printStackTrace();
                      destFile.delete();
                  }
              }
          }
      }
      return contentUri;
  }

  private static Uri findOrInsertMediaUri(Context appCtx, File myFile)
  {
      // Looks up the MediaStore image row whose _data column equals the absolute path. A hit gives
      // EXTERNAL_CONTENT_URI with the id appended; for example, id 42 gives the images media Uri
      // ending in "/42". The scan started by exportPhotoToGallery runs asynchronously, so the row
      // may not exist yet; then a row holding only the path is inserted when the file exists,
      // otherwise null is returned. The cursor is closed in finally on every path, including the
      // early returns.
      String path = myFile.getAbsolutePath();

      String column = "_data";
      String[] projection = { "_id" };
      String selection = column +"=? ";
      String[] selectionArgs = { path };

      ContentResolver resolver = appCtx.getContentResolver();
      Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
      try
      {
        if (cursor != null && cursor.moveToFirst())
        {
            int columnIdx = cursor.getColumnIndex(projection[0]);
            int mediaId = cursor.getInt(columnIdx);
            Uri mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
            return mediaUri;
        }

        if (myFile.exists())
        {
            ContentValues values = new ContentValues();
            values.put(column, path);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }
  }

  /**
   * @param position
   *          the current position in the ViewPager
   * @return a string path to the specified asset, with full subdirectory
   *         information
   */
  private String photoAssetPath(int position)
  {
    String[] imageFiles = getResources().getStringArray(R.array.Photogallery_1594899983_88ceb73c37_photo_files);
    String path = "";
    // Returns an empty string for a negative or too-large position or an empty array entry; for
    // example, position 3 with two files gives "". Callers compare against "" before using the
    // path.
    if ((position >= 0) && (position < imageFiles.length) && (!"".equals(imageFiles[position])))
    {
      path = "Photogallery_1594899983_88ceb73c37/gallery_6/" + imageFiles[position];
    }
    return path;
  }

  /**
   * Only call this method when the storage permission has been granted. On
   * old systems this sets the wallpaper directly; otherwise the photo is
   * offered to the system through a chooser.
   */
  private void setWallpaperDirect(int position)
  {
    if (wallpaperAllowed)
    {
      // Only releases before GINGERBREAD that do not require the chooser stream the asset
      // directly; every other case goes through attachAsWallpaper.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
          && !WallpaperHelper.useSetAsChooser())
      {
        String assetPath = photoAssetPath(position);
        if (assetPath != "")
        {
          InputStream in;
          try
          {
            // Set before setStream so the change broadcast that follows shows the success toast;
            // reset when opening or streaming fails.
            this.wallpaperSetPending = true;
            in = getResources().getAssets().open(assetPath);
            WallpaperManager myWallpaperManager = WallpaperManager
                .getInstance(this);
            try
            {
              myWallpaperManager.setStream(in);
            }
            finally
            {
              // Closes the asset stream even when setStream throws.
              in.close();
            }
            this.getActivityTitleForAnalytics();
          }
          catch (IOException ioe)
          {
            this.wallpaperSetPending = false;
            Toast.makeText(this,
                 R.string.failed_to_set_wallpaper,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      else
      {
        attachAsWallpaper(position);
      }
    }
  }

  /**
   * Exports the photo and offers it to apps that can set it as wallpaper. If
   * no such app is found, the wallpaper is set directly.
   * 
   * @param position
   *          The position in the ViewPager
   */
  private void attachAsWallpaper(int position)
  {
    if (wallpaperAllowed)
    {
      String assetPath = photoAssetPath(position);
      if (assetPath != "")
      {

        // wallpaperAllowed is true here, so the export uses the "wallpaper" base name.
        Uri exportedUri = exportPhotoToGallery(position, wallpaperAllowed);
        // Turns the exported file into a MediaStore content Uri; null means no row was found and
        // the file is absent, and then nothing happens.
        Uri mediaUri = findOrInsertMediaUri(this, new File(exportedUri.getPath()));
        if (mediaUri != null)
        {
          // ACTION_ATTACH_DATA with an image type lists the apps that offer "set as" handling. The
          // read and write grants let the chosen app open mediaUri.
          Intent wallpaperServiceIntent = new Intent(Intent.ACTION_ATTACH_DATA);
          wallpaperServiceIntent.setDataAndType(mediaUri, "image/*");
          wallpaperServiceIntent.putExtra("mimeType", "image/*");
          wallpaperServiceIntent
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          Intent chooser = Intent.createChooser(wallpaperServiceIntent,
              getString(R.string.set_as_chooser_title));
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          this.getActivityTitleForAnalytics();

          try
          {
            // With no matching activity, this falls back to the helper when one is available;
            // otherwise it streams the asset to WallpaperManager itself, with the same
            // pending-flag handling as setWallpaperDirect.
            startActivity(chooser);
          }
          catch (ActivityNotFoundException e)
          {
            if (WallpaperHelper.hasFallback())
            {
              WallpaperHelper.openFallback(this);
            }
            else
            {
              // fall back to setting the wallpaper directly
              try
              {
                if (assetPath != "")
                {
                  try
                  {
                    this.wallpaperSetPending = true;
                    InputStream in = getResources().getAssets().open(assetPath);
                    try
                    {
                      WallpaperManager.getInstance(this).setStream(in);
                    }
                    finally
                    {
                      in.close();
                    }
                    this.getActivityTitleForAnalytics();
                  }
                  catch (IOException ioe)
                  {
                    this.wallpaperSetPending = false;
                    Toast.makeText(this,
                        R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
                  }
                }
              }
              catch (NullPointerException npe)
              {
                // nothing more can be done
              }
            }
          }
        }
      }
    }
  }

}
