/*
 * Gives a pull past the bounds a damped, capped offset instead of a drawn effect. onPull keeps the
 * raw pull in totalPull and the shown offset in overscroll. It returns the bound plus that offset,
 * and reset zeroes both.
 */
package app.pageflip;

import android.graphics.Canvas;

/**
 * Rubber band style overscroll effect applied during edge pull.
 */
public class RubberBandEdgeEffect implements OverscrollEffect {
    private float totalPull;
    private float overscroll;

    @Override
    public float getDistance() {
        return totalPull;
    }

    @Override
    public void reset() {
        totalPull = 0;
        overscroll = 0;
    }

    @Override
    public boolean draw(Canvas canvas) {
        return false;
    }

    @Override
    public float onPull(float distance, float minDistance, float maxDistance) {
        float rawDelta = distance - (distance < minDistance ? minDistance : maxDistance);
        float delta = rawDelta - overscroll;
        totalPull += delta;

        float direction = Math.signum(totalPull);
        // Damping, e.g. a total pull of 100 gives about 50 (100^0.85), then the result is capped
        // at 70 either way.
        overscroll = direction * (float) Math.pow(Math.abs(totalPull), 0.85F);
        overscroll = overscroll < 0 ? Math.max(-70, overscroll) : Math.min(70, overscroll);

        return (overscroll < 0 ? minDistance : maxDistance) + overscroll;
    }
}
