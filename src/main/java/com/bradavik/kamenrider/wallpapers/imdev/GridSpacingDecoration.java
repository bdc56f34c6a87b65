/*
 * Spaces the cells of a RecyclerView grid evenly: every cell gets half the gap on each side, so
 * neighbouring cells end up a full gap apart while the outer edges get half.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts a gap of the given size in dp between the cells of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // Converted from dp to pixels once, then halved: 8 dp at a density of 2.0 is 16 px, giving
        // 8 px per side.
        halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
