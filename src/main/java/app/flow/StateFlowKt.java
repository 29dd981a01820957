package app.flow;

import wa.g0_2;

public abstract class StateFlowKt {
  
    /**
     * NONE and PENDING are single shared instances, compared by identity. The getters always
     * return these same objects.
     */
    private static final g0_2 NONE = new g0_2("NONE");
    
    private static final g0_2 PENDING = new g0_2("PENDING");

    /**
     * Creates a mutable state holding the given value; null is stored as a placeholder object.
     */
    public static final MutableState createStateFlow(Object value) {
        return new MutableStateImpl(value == null ? va.g_2.a : value);
    }

    public static final g0_2 getNone() {
        return NONE;
    }

    public static final g0_2 getPending() {
        return PENDING;
    }
}
