package app.flow;

import ga.p_2;

abstract class FlowBuilderKt {
   
    /**
     * Each call wraps block in a new SafeFlow. The block runs on each collect, not here.
     */
    public static final Flow flow(p_2 block) {
        return new SafeFlow(block);
    }
}
