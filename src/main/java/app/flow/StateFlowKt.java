package app.flow;

import kotlinx.coroutines.flow.internal.NullSurrogateKt;

import kotlinx.coroutines.internal.Symbol;

public abstract class StateFlowKt {
  
    /**
     * NONE and PENDING are single shared instances, compared by identity. The getters always
     * return these same objects.
     */
    private static final Symbol NONE = new Symbol("NONE");
    
    private static final Symbol PENDING = new Symbol("PENDING");

    /**
     * Creates a mutable state holding the given value; null is stored as a placeholder object.
     */
    public static final MutableState createStateFlow(Object value) {
        return new MutableStateImpl(value == null ? NullSurrogateKt.NULL : value);
    }

    public static final Symbol getNone() {
        return NONE;
    }

    public static final Symbol getPending() {
        return PENDING;
    }
}
