/*
 * Keeps a small window of adapter views as children, in a SparseArray keyed by page index, and
 * rebuilds them whenever the adapter changes. Touch input goes first to onInterceptTouchEvent,
 * which decides when a vertical drag has started. It then goes to onTouchEvent, which feeds drag
 * and, on release, picks a target page for smoothFlipTo. The float position drives every layout
 * pass in showPages. currentPage changes only in flipTo and reset, so the flip listener hears only
 * of settled moves. The over-flip effect takes any pull past the ends and draws after the children
 * in dispatchDraw.
 */
package com.zenlator.kitabi.BookModule.flipview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import app.pageflip.EdgeEffectType;
import app.pageflip.GlowEdgeEffect;
import app.pageflip.OverscrollEffect;
import app.pageflip.RubberBandEdgeEffect;

/**
 * Shows one page of a ListAdapter at a time and moves to the next or previous page with a
 * vertical drag, a fling or smoothFlipTo; pulling past the first or last page runs the over-flip
 * effect. Pages slide: position is measured in pages, page i is drawn at (i - position) heights.
 */
public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        void onFlippedToPage(FlipView v, int position, long id);
    }

    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, EdgeEffectType edge, boolean reverseFlow, float overFlipDistance, float flipAngle);
    }

    private ListAdapter adapter;
    /**
     * Holds the attached page views by adapter index. showPages keeps this map and the child views
     * in step.
     */
    private final SparseArray<View> pages = new SparseArray<View>();
    /**
     * The settled page. Its neighbours, one on each side, stay attached once made.
     */
    private int currentPage;
    /**
     * The position in pages, possibly fractional: 2.25 shows page 2 scrolled a quarter of the way
     * toward page 3.
     */
    private float position;
    private OnFlipListener flipListener;
    private OnOverFlipListener overFlipListener;
    private EdgeEffectType overFlipMode;
    private OverscrollEffect overFlipper;
    private View emptyView;
    /**
     * Non-null while a smooth flip runs. A touch down during it cancels the flip and starts a
     * drag.
     */
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private boolean dragging;
    /**
     * downY is used to test the touch slop. lastY is the Y of the previous event, so drag receives
     * the change between events.
     */
    private float downY, lastY;
    /**
     * Scaled for the device density by ViewConfiguration.
     */
    private final int touchSlop, minFling;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Clamps the settled page into the new range and rebuilds every page: page 7 with 5
            // items becomes page 4, and with no items it becomes 0.
            reset(Math.min(currentPage, Math.max(0, count() - 1)));
        }

        @Override
        public void onInvalidated() {
            // An invalidation is handled the same way as a change.
            onChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        // The constructor starts in GLOW mode, so overFlipper is never null afterwards.
        setOverFlipMode(EdgeEffectType.GLOW);
    }

    public boolean isVertical() {
        // Always vertical: drags, flings and page offsets all use the Y axis.
        return true;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering stops the old adapter's changes from resetting this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Every adapter change, including to null, returns to page 0 and rebuilds the pages.
        reset(0);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        flipListener = listener;
    }

    public void setOnOverFlipListener(OnOverFlipListener listener) {
        overFlipListener = listener;
    }

    public void setOverFlipMode(EdgeEffectType mode) {
        overFlipMode = mode;
        // Any mode other than GLOW gets the rubber band effect.
        overFlipper = mode == EdgeEffectType.GLOW ? new GlowEdgeEffect(this) : new RubberBandEdgeEffect();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        // Refreshes at once, so the empty view's visibility matches the current count.
        showPages();
    }

    /** Shows the page at once. */
    public void flipTo(int page) {
        if (animator != null) {
            // Cancelled first, so a running slide can no longer move position.
            animator.cancel();
        }
        // With no items, count() - 1 is -1, so the page becomes 0.
        page = Math.max(0, Math.min(page, count() - 1));
        position = page;
        currentPage = page;
        showPages();
        // page < count() fails only when the adapter is empty, so the listener never hears of a
        // page that does not exist.
        if (flipListener != null && page < count()) {
            flipListener.onFlippedToPage(this, page, adapter.getItemId(page));
        }
    }

    /** Slides to the page, clamped to the first and last page. */
    public void smoothFlipTo(final int page) {
        if (animator != null) {
            animator.cancel();
        }
        // Clamped the same way as in flipTo: 9 with 5 items slides to 4.
        final int target = Math.max(0, Math.min(page, count() - 1));
        // Starts from the current fractional position, so a release during a drag continues from
        // where the finger left the page.
        animator = ValueAnimator.ofFloat(position, target).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                showPages();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // The flag belongs to this animation only, so cancelling it cannot affect a later one.
            boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // cancel() also calls onAnimationEnd, and this flag keeps a cancelled slide from
                // settling.
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is cleared only if no newer animator has replaced this one.
                if (animator == animation) {
                    animator = null;
                }
                // On a normal end, flipTo sets currentPage and notifies the flip listener.
                // animator is already null here, so flipTo has nothing to cancel. A slide back to
                // the current page notifies no one.
                if (!canceled && target != currentPage) {
                    flipTo(target);
                }
            }
        });
        animator.start();
    }

    private void reset(int page) {
        if (animator != null) {
            animator.cancel();
        }
        // Drops every page view, so all pages are made again from the adapter.
        removeAllViews();
        pages.clear();
        currentPage = page;
        position = page;
        showPages();
    }

    /** Places the pages that the position shows and keeps the neighbours of the current page. */
    private void showPages() {
        int count = count();
        if (emptyView != null) {
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
        // The one or two pages the position covers: 2.25 gives 2 and 3, and exactly 2.0 gives 2
        // and 2.
        int low = (int) Math.floor(position), high = (int) Math.ceil(position);
        // Walks backward, so removeAt does not shift entries that are still to be visited.
        for (int i = pages.size() - 1; i >= 0; i--) {
            int key = pages.keyAt(i);
            // Removes views past the adapter's end or outside the span from min(low, currentPage -
            // 1) to max(high, currentPage + 1). With currentPage 4 and position 4.5, pages 3 to 5
            // are kept.
            if (key >= count || key < Math.min(low, currentPage - 1) || key > Math.max(high, currentPage + 1)) {
                removeView(pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        // Creates only the covered pages, clamped to the adapter's range during an over-flip.
        // Neighbours are kept once made but are not created ahead of time.
        for (int i = Math.max(0, low); i <= Math.min(high, count - 1); i++) {
            View page = pages.get(i);
            if (page == null) {
                // Passes no view for reuse, so the adapter is asked for a fresh page view.
                page = adapter.getView(i, null, this);
                pages.put(i, page);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            int key = pages.keyAt(i);
            View page = pages.valueAt(i);
            // Kept neighbours stay attached but invisible.
            page.setVisibility(key >= low && key <= high ? View.VISIBLE : View.INVISIBLE);
            // With a height of 1000 and position 2.25, page 2 sits at -250 and page 3 at 750.
            page.setTranslationY((key - position) * getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The translations depend on the height, so they are recomputed when it changes. Before
        // the first layout the height is 0 and every page sits at 0.
        showPages();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The velocity tracker also gets events seen here, because once a drag starts, later
        // events go straight to onTouchEvent.
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // A touch during a running slide grabs the page at once, and the slide is
                // cancelled wherever it has reached.
                dragging = animator != null;
                if (dragging) {
                    animator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The gesture is taken only after a vertical move beyond the touch slop, so taps
                // and small moves still reach the pages. lastY is reset so the first drag step
                // does not jump by the slop distance.
                if (Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
        }
        // Returning true takes the rest of the gesture away from the child pages.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages or zero height there is nothing to drag. Declining the down event means no
        // further events of that gesture arrive.
        if (count() == 0 || getHeight() == 0) {
            return false;
        }
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // When no child takes the touch, events come here directly, so the slop is tested
                // here instead.
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Moving the finger up gives a positive dy, which moves toward later pages.
                    drag(lastY - ev.getY());
                }
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Measures velocity in pixels per second. A cancel counts as no velocity, so it
                // only rounds to the nearest page.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = ev.getActionMasked() == MotionEvent.ACTION_UP ? velocityTracker.getYVelocity() : 0;
                if (dragging) {
                    dragging = false;
                    overFlipper.reset();
                    // Without a fling the nearest page wins: 2.4 settles on 2 and 2.6 on 3.
                    int target = Math.round(position);
                    if (Math.abs(velocity) > minFling) {
                        // A fling moves one page in its direction. From 2.4, an upward fling
                        // (negative velocity) goes to 3 and a downward one to 2. From exactly 2.0
                        // they go to 3 or 1.
                        target = velocity < 0 ? (int) Math.floor(position) + 1 : (int) Math.ceil(position) - 1;
                    }
                    // A fling target past either end is clamped by smoothFlipTo.
                    smoothFlipTo(target);
                }
                break;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with fresh samples.
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    /** Moves by dy pixels; past the first or last page the over-flip effect takes the pull. */
    private void drag(float dy) {
        // max is the scroll distance of the last page. With one page it is 0, so any pull becomes
        // an over-flip.
        float length = getHeight(), max = (count() - 1) * length;
        float distance = position * length + dy;
        if (distance < 0 || distance > max) {
            boolean reverseFlow = distance < 0;
            // Past either end, the pull is handed to the over-flip effect, and the distance it
            // returns is used instead of the raw one.
            distance = overFlipper.onPull(distance, 0, max);
            if (overFlipListener != null) {
                // The flip angle maps the effect's distance to degrees, with one full height
                // giving 180: 250 pixels on a 1000-pixel page gives 45.
                overFlipListener.onOverFlip(this, overFlipMode, reverseFlow, overFlipper.getDistance(), overFlipper.getDistance() / length * 180);
            }
        } else if (overFlipper.getDistance() != 0) {
            // Back inside the range, any over-flip left from the pull is cleared.
            overFlipper.reset();
        }
        // Converts pixels back to pages: 2250 pixels on 1000-pixel pages is position 2.25.
        position = distance / length;
        showPages();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The effect draws over the pages. While it reports more to draw, another frame is
        // requested.
        if (overFlipper.draw(canvas)) {
            postInvalidateOnAnimation();
        }
    }
}
