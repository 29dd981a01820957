package app.pageflip;

/**
 * Defines available edge effect styles.
 */
public enum EdgeEffectType {
    /** Glow overlay when hitting the edge */
    GLOW,
    /** Rubber band overscroll indicator */
    RUBBER_BAND
}
