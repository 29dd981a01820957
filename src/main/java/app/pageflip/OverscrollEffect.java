package app.pageflip;

import android.graphics.Canvas;

/**
 * Base contract for edge scroll effects.
 */
public interface OverscrollEffect {
    /** Total pull distance accumulated by the effect */
    float getDistance();

    /**
     * Applies a pull offset beyond the given bounds.
     * Returns the scroll position to use for the pull.
     */
    float onPull(float delta, float minDistance, float maxDistance);

    /** Clears internal effect state */
    void reset();

    /** Draw the effect content to canvas; returns whether more drawing is needed */
    boolean draw(Canvas canvas);
}
