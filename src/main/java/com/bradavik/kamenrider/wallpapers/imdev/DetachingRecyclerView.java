/*
 * A RecyclerView that drops its adapter every time it is detached from the window, so a list that
 * is off screen keeps no adapter.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView releases it's adapter when detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {


  public DetachingRecyclerView(Context context) {
    super(context);
  }


  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true also removes and recycles the current item views; the list stays empty until an
    // adapter is set again.
    swapAdapter(null, true);
  }

}
