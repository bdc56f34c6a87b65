/*
 * Lays items out in a grid whose column count follows the RecyclerView's width when the theme
 * turns on the adaptive grid. The count that callers request is kept in spanCount, while the
 * superclass holds the computed count. That count is worked out again when the view is attached,
 * or after the first layout if the width is not yet known.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView   = new WeakReference<>(null);
    /**
     * The requested count, as last given to setSpanCount; computeSpanCount starts from it, while
     * the superclass holds the adjusted count.
     */
    protected int                         spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the requested count unchanged when the view is detached, not yet measured, or the
     * adaptive grid is off; otherwise the result is never smaller than the request.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            return requestedSpanCount;
        }
        if (view.getWidth() == 0) {
            // The width is 0 before the first layout, so a one-shot listener computes the count
            // again once the view has a size.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(view));
            return requestedSpanCount;
        }
        Context context = view.getContext();
        if (!ThemeUtils.isAdaptiveGrid(context)) {
            return requestedSpanCount;
        }
        int viewWidth = view.getWidth();
        int targetColumnWidth = ThemeUtils.getGridWidth(context) / requestedSpanCount;
        int previousDiff = Integer.MAX_VALUE;
        int step = 0;
        int best = requestedSpanCount;
        int bestDiff = Integer.MAX_VALUE;
        // Try up to nine column counts and keep the one whose column width is closest to the target
        while (step < 9) {
            int columns = step + requestedSpanCount;
            // Example: with width 1080, grid width 600 and a request of 2, the target is 300; the
            // differences are 240, 60 and 30 for two to four columns, then 84 for five, which
            // rises, so four is returned.
            int diff = Math.abs((viewWidth / columns) - targetColumnWidth);
            if (diff < bestDiff) {
                best = columns;
                bestDiff = diff;
            } else if (diff > previousDiff) {
                return best;
            }
            step++;
            previousDiff = diff;
        }
        return best;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once; below Jelly Bean only
                // the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly so the stored requested count is not overwritten by
            // the computed one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
