/*
 * Turns overscroll pulls on a FlipView into two glow edges drawn over the view. onPull adds each
 * pull past the bounds to a running offset and feeds the excess to the start or end glow by its
 * sign. draw rotates and translates the canvas so each glow lands on the matching edge for the
 * current orientation. reset releases both glows and zeroes the offset, so pull, draw and reset
 * all share the same glow state.
 */
package app.pageflip;

import android.graphics.Canvas;

import androidx.core.widget.EdgeEffectCompat;

import com.zenlator.kitabi.BookModule.flipview.FlipView;

/**
 * Glow-based scroll edge effect.
 * Draws native EdgeEffects for leading/trailing edges depending on orientation.
 */
public class GlowEdgeEffect implements OverscrollEffect {
    private FlipView flipView;
    private EdgeEffectCompat leftEdge;
    private EdgeEffectCompat rightEdge;
    /**
     * Signed sum of every over-pull since the last reset, reported by getDistance.
     */
    private float totalOffset;

    public GlowEdgeEffect(FlipView parent) {
        flipView = parent;
        leftEdge = new EdgeEffectCompat(parent.getContext());
        rightEdge = new EdgeEffectCompat(parent.getContext());
    }

    /**
     * Draws only while the glow is still animating; save and restore keep the rotation from
     * reaching later drawing. Vertical rotates 180 and shifts by full width and height so the glow
     * sits on the bottom; horizontal rotates 90 and shifts by the width so it sits on the right,
     * with width and height swapped in setSize.
     */
    private boolean drawEndEdge(Canvas canvas) {
        boolean redraw = false;
        if (!rightEdge.isFinished()) {
            canvas.save();
            if (flipView.isVertical()) {
                rightEdge.setSize(flipView.getWidth(), flipView.getHeight());
                canvas.rotate(180);
                canvas.translate(-flipView.getWidth(), -flipView.getHeight());
            } else {
                rightEdge.setSize(flipView.getHeight(), flipView.getWidth());
                canvas.rotate(90);
                canvas.translate(0, -flipView.getWidth());
            }
            redraw = rightEdge.draw(canvas);
            canvas.restore();
        }
        return redraw;
    }

    /**
     * Vertical leaves the canvas unrotated so the glow sits on the top; horizontal rotates 270 and
     * shifts by the height so it sits on the left edge.
     */
    private boolean drawStartEdge(Canvas canvas) {
        boolean redraw = false;
        if (!leftEdge.isFinished()) {
            canvas.save();
            if (flipView.isVertical()) {
                leftEdge.setSize(flipView.getWidth(), flipView.getHeight());
                canvas.rotate(0);
            } else {
                leftEdge.setSize(flipView.getHeight(), flipView.getWidth());
                canvas.rotate(270);
                canvas.translate(-flipView.getHeight(), 0);
            }
            redraw = leftEdge.draw(canvas);
            canvas.restore();
        }
        return redraw;
    }

    @Override
    public float getDistance() {
        return totalOffset;
    }

    @Override
    public float onPull(float pullDistance, float minDistance, float maxDistance) {
        // A negative pull is measured past minDistance, any other past maxDistance. It is normalized
        // by the view's length on the scroll axis, e.g. 100 px on a 1000 px height gives 0.1.
        float overPull = pullDistance - (pullDistance < 0 ? minDistance : maxDistance);
        totalOffset += overPull;
        // A positive excess pulls the end glow and a negative one the start glow, which is given
        // the negated, positive amount; an excess of exactly zero pulls neither.
        if (overPull > 0) {
            rightEdge.onPull(overPull / (flipView.isVertical() ? flipView.getHeight() : flipView.getWidth()));
        } else if (overPull < 0) {
            leftEdge.onPull(-overPull / (flipView.isVertical() ? flipView.getHeight() : flipView.getWidth()));
        }
        // The returned position stays on the bound being overshot, so the content stops there and
        // only the glow shows the pull.
        return pullDistance < 0 ? minDistance : maxDistance;
    }

    @Override
    public void reset() {
        // Releasing lets both glows fade out rather than vanish at once.
        leftEdge.onRelease();
        rightEdge.onRelease();
        totalOffset = 0;
    }

    @Override
    public boolean draw(Canvas canvas) {
        // The non-short-circuit | makes both edges draw on every frame even when the first already
        // asks for a redraw.
        return drawStartEdge(canvas) | drawEndEdge(canvas);
    }
}
