package com.zenlator.kitabi.ShelfModule;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutoFitLayoutManager extends GridLayoutManager {
    private int columnWidth;
    private boolean needsSpanRecalc = false;

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemsCount = getWidth();
        int viewWidth = getHeight();
        // Recalculates only when requested and when columnWidth, itemsCount and viewWidth are all
        // positive. Math.max keeps at least one span, even when the width is smaller than one
        // column. Clearing the flag makes this run once per request.
        if (needsSpanRecalc && columnWidth > 0 && itemsCount > 0 && viewWidth > 0) {
            int newSpanCount;
            if (getOrientation() == 1)
                newSpanCount = Math.max(1, (itemsCount - getPaddingRight() - getPaddingLeft()) / columnWidth);
            else
                newSpanCount = Math.max(1, (viewWidth - getPaddingTop() - getPaddingBottom()) / columnWidth);
            setSpanCount(newSpanCount);
            needsSpanRecalc = false;
        }
        // The parent layout runs on every pass, whether or not the span count changed.
        super.onLayoutChildren(recycler, state);
    }

    protected GridAutoFitLayoutManager() {
        super(null, 0);
    }
}
