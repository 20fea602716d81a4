package com.solmevio.matty;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
 * Grid layout manager that adjusts its column count to the width of the attached RecyclerView,
 *  choosing the count whose column width is closest to the preferred one.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {


    /**
     * A weak reference, so this manager never keeps a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last count applied, so each recalculation starts from it.
     */
    protected int spanCount;

    /**
     * A one-shot listener: it removes itself on the first layout pass, then applies the span count
     * computed from the now-known width.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // We have a sizing constraint now - we're ready for the span count:
            // Below API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the given count unchanged when detached, when the width is still 0 (a recalculation
     * is scheduled instead), or when no preferred width is set.
     */
    protected final int calculateSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // We have no sizing constraint yet - wait until we do before figuring out the span count:
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        } else {

            // Calculate the best element width, given raw width and span count...
            Context context = recyclerView.getContext();
            if (ScreenUtils.hasPreferredWidth(context)) {
                int width = recyclerView.getWidth();
                int requestedElementWidth = ScreenUtils.getPreferredWidth(context) / spanCount;
                int bestColumnCount = spanCount;
                int minDeltaAbs = Integer.MAX_VALUE; // The error will initially be maximally positive...
                // Rather than the return the requested column count of, say, 4, if that results in
                //  an error of, say, 65 pixels, and the number of columns could be incremented to, e.g.,
                // 5 such that the error will be reduced to 5 pixels, then return 5, not 4...
                int minError = Integer.MAX_VALUE;
                // Tries spanCount to spanCount+8 and stops at the first rise in error. Example:
                // preferred width 1000 and span 4 give a target of 250. On a width of 1080, 4
                // columns are 270 wide (error 20) and 5 columns are 216 wide (error 34, rising),
                // so 4 is kept.
                for (int errorPlus = 0; errorPlus < 9; ++errorPlus) {
                    int columnCount = spanCount + errorPlus;
                    int errorAbs = Math.abs((width / columnCount) - requestedElementWidth);
                    if (errorAbs < minError) {
                        bestColumnCount = columnCount;
                        minError = errorAbs;
                    }
                    if (errorAbs > minDeltaAbs) {
                        break; // The error can only get worse now.
                    }
                    minDeltaAbs = errorAbs;
                }
                return bestColumnCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null); // Releases the reference on the RecyclerView...
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded after super, so the field always matches the count the grid actually uses.
        this.spanCount = spanCount;
    }
}
