/*
 * Grid layout manager that, on tablets, widens the span count to suit the RecyclerView's actual
 * width. When it is attached it computes a span count. If the view has no width yet, it waits for
 * the next global layout and calculates again. The spanCount field records the last value applied,
 * so each recalculation starts from that value.
 */
package com.ixlerel.dev21732.app674041;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive; a null referent
     * makes calculateSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step with the span count the grid is using; calculateSpanCount reads
        // it as its starting point.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(final int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(null == recyclerView) {
            return spanCount;
        }

        // A zero width means layout has not happened yet, so the span count stays as it is and a
        // one-shot listener does the calculation again once the width is known.
        if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        int newSpanCount = spanCount;
        Context context = recyclerView.getContext();
        if(ThemeUtils.isTablet(context)) {
            int width = recyclerView.getWidth();

            // The target column width is the width ThemeUtils.getAvailableWidth reports, divided
            // by the starting span count. The candidate counts are measured against the
            // RecyclerView's own width.
            int expectedColumnWidth = ThemeUtils.getAvailableWidth(context) / spanCount;

            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            // Try up to 9 larger span counts and keep the one whose column width is closest to the expected one
            for(int i = 0; i < 9; i++) {
                int nextSpanCount = spanCount + i;
                int columnWidth = width / nextSpanCount;

                int diff = Math.abs(columnWidth - expectedColumnWidth);
                if(diff < minDiff) {
                    minDiff = diff;
                    newSpanCount = nextSpanCount;
                } else if(diff > lastDiff) {
                    break;
                }

                lastDiff = diff;
            }

        } else {
            recyclerView.getWidth();
        }
        return newSpanCount;
    }

    /**
     * Removes itself on the first layout callback, so the recalculation runs once for each
     * zero-width attempt.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // removeGlobalOnLayoutListener is the older name, used before API 16; later versions
            // use removeOnGlobalLayoutListener.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
