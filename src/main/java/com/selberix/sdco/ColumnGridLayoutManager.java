/*
 * A GridLayoutManager that, on phones, raises the requested column count so each column stays
 * close to the width it would have if the requested count spanned the whole screen. The count is
 * recomputed whenever the manager is attached to a RecyclerView; if the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. The spanCount field
 * mirrors the last value passed to setSpanCount and is the base for each computation.
 */
package com.selberix.sdco;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and cleared on detach, so the manager does not keep a detached view alive, and
     * computeSpanCount returns its input unchanged while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount; // needed for onAttachedToWindow.
    }

    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The view hasn't been laid out yet; recompute the span count once it has.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        boolean phone = ScreenUtils.isPhone(context);
        int result = spanCount;
        if (phone) {
            int width = recyclerView.getWidth();
            int availWidth = ScreenUtils.getScreenWidth(context);
            // For example, with a 1080 px screen, a spanCount of 2 and a view width of 2160: 2
            // columns give 1080 (off by 540), 3 give 720 (off by 180), 4 give 540 (off by 0), and
            // 5 give 432 (off by 108), which is worse, so 4 is returned.
            int idealColWidth = availWidth / spanCount;
            int diff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Try up to 9 extra columns, picking the count whose column width is closest to the ideal one.
            for (int i = 0; i < 9; i++) {
                int numCols = spanCount + i;
                int colWidth = width / numCols;
                diff = Math.abs(colWidth - idealColWidth);
                if (diff < prevDiff) {
                    result = numCols;
                    prevDiff = diff;
                } else if (diff > prevDiff) {
                    return result;
                }
            }
        }
        return result;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The older removal method is the only one before Jelly Bean; removing the listener
            // first makes it run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
