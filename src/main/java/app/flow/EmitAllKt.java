package app.flow;

import w9.r_2;

abstract class EmitAllKt {
    public static final Object emitAll(
            FlowCollector collector,
            Flow flow,
            z9.d_2 continuation
    ) {
        FlowKt.ensureActive(collector);
        Object result = flow.collect(collector, continuation);
        // aa.b_2.c() is passed up unchanged. Any other result is replaced by r_2.a.
        if (result == aa.b_2.c()) {
            return result;
        }
        return r_2.a;
    }
}
