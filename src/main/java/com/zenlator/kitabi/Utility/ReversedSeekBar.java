/*
 * Mirrors drawing by scaling the canvas and mirrors touches by flipping the event's X, so the
 * stock SeekBar logic runs unchanged on mirrored coordinates.
 */
package com.zenlator.kitabi.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn mirrored for right-to-left reading: progress 0 is at the right edge, and touches
 * are mirrored the same way.
 */
public class ReversedSeekBar extends SeekBar {
    public ReversedSeekBar(Context context) {
        super(context);
    }

    public ReversedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // A scale of -1 around the centre flips left and right in place.
        canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // On a 400-pixel-wide bar, a touch at x reaches SeekBar as 400 - x, so x = 100 acts as
        // 300.
        event.setLocation(getWidth() - x, event.getY());
        boolean handled = super.onTouchEvent(event);
        // Restores the original X, because the same event object can be used after this view has
        // handled it.
        event.setLocation(x, event.getY());
        return handled;
    }

    /** Ends the thumb's pressed look after a drag and redraws it at the current progress. */
    public void resetThumb() {
        getThumb().jumpToCurrentState();
        invalidate();
    }
}
