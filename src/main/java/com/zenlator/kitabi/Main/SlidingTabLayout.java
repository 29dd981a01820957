/*
 * The tabs live in an inner LinearLayout strip inside the horizontal scroll view. setViewPager
 * builds one tab per page and then follows the pager. Scroll callbacks update position and offset,
 * which the strip's dispatchDraw turns into the indicator bar, and they also scroll the strip
 * along. Page selection sets each tab's selected state. setCustomTabView, and setDistributeEvenly
 * if it is wanted, must come before setViewPager, because tabs are inflated only there.
 */
package com.zenlator.kitabi.Main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page titled by the adapter's getPageTitle, a click moves
 * the pager, and the selected tab is marked (selected state and an indicator bar under it).
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The layout resource for one tab and the id of the TextView inside it. Both must be set
     * before setViewPager inflates the tabs.
     */
    private int tabLayoutId, tabTextId;
    /**
     * Colours are cycled by page: page i uses colors[i % length].
     */
    private int[] indicatorColors = {0xFF33B5E5};
    private boolean distributeEvenly;
    /**
     * The page at the indicator's left edge, and the fraction from 0 up to 1 toward the next page,
     * as the pager reports them.
     */
    private int position;
    private float offset;
    private final Paint paint = new Paint();
    private final LinearLayout strip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets evenly distributed tabs stretch across the full width.
        setFillViewport(true);
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // Drawn after the tabs, so the bar lies on top of them.
                View tab = getChildAt(position);
                if (tab == null) return;
                float left = tab.getLeft(), right = tab.getRight();
                View next = getChildAt(position + 1);
                if (next != null && offset > 0) {
                    // Slides both edges toward the next tab. If tab 0 spans 0 to 100, the next tab
                    // spans 100 to 250 and the offset is 0.5, the bar runs from 50 to 175.
                    left += (next.getLeft() - left) * offset;
                    right += (next.getRight() - right) * offset;
                }
                paint.setColor(indicatorColors[position % indicatorColors.length]);
                // The bar is 3 density-independent pixels tall, at the strip's bottom edge.
                canvas.drawRect(left, getHeight() - getResources().getDisplayMetrics().density * 3, right, getHeight(), paint);
            }
        };
        // Clears the will-not-draw flag that a LinearLayout sets by default.
        strip.setWillNotDraw(false);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutId = layoutResId;
        tabTextId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        // Redraws so the new colours show at once.
        strip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(final ViewPager pager) {
        // Tabs built for an earlier pager are dropped first.
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, strip, false);
            ((TextView) tab.findViewById(tabTextId)).setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Inflating with strip as the parent gives LinearLayout params, so this cast
                // holds.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                // A zero width with weight 1 splits the strip equally among the tabs.
                lp.width = 0;
                lp.weight = 1;
            }
            // A final copy of i for the click lambda.
            final int index = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(index));
            strip.addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                position = pos;
                offset = positionOffset;
                strip.invalidate();
                View tab = strip.getChildAt(pos);
                // Scrolls so the tab under the indicator stays at the left edge, moving in
                // proportion as the page scrolls.
                if (tab != null) scrollTo(tab.getLeft() + (int) (tab.getWidth() * positionOffset), 0);
            }

            @Override
            public void onPageSelected(int pos) {
                select(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Marks the pager's current page at once, before any callback arrives.
        select(pager.getCurrentItem());
    }

    private void select(int pos) {
        for (int i = 0; i < strip.getChildCount(); i++) strip.getChildAt(i).setSelected(i == pos);
        position = pos;
        // Resetting the offset snaps the bar onto the selected tab.
        offset = 0;
        strip.invalidate();
    }
}
