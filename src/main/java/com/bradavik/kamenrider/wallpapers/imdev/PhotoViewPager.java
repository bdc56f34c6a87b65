/*
 * Adds one field to the pager so screens can reach the photo view on the current page; the
 * constructor only passes through to the framework's layout-inflation constructor.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of a gallery's photo viewer, one photo a page.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * The photo view of the current page; the screens clear it when another page is selected.
     */
    View currentPhotoView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
