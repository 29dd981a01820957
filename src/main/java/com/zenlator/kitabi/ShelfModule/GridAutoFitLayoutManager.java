package com.zenlator.kitabi.ShelfModule;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutoFitLayoutManager extends GridLayoutManager {
    private int columnWidth;
    private boolean needsSpanRecalc = true;

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // Recalculates only when requested and when columnWidth, width and height are all
        // positive. Math.max keeps at least one span, even when the width is smaller than one
        // column. Clearing the flag makes this run once per request.
        if (needsSpanRecalc && columnWidth > 0 && width > 0 && height > 0) {
            int newSpanCount;
            if (getOrientation() == VERTICAL)
                newSpanCount = Math.max(1, (width - getPaddingRight() - getPaddingLeft()) / columnWidth);
            else
                newSpanCount = Math.max(1, (height - getPaddingTop() - getPaddingBottom()) / columnWidth);
            setSpanCount(newSpanCount);
            needsSpanRecalc = false;
        }
        // The parent layout runs on every pass, whether or not the span count changed.
        super.onLayoutChildren(recycler, state);
    }

    /** Starts with one span; the first layout fits as many columnWidth columns as there is room. */
    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }
}
