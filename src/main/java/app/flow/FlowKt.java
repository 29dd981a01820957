package app.flow;

import ga.p_2;
import ga.q_2;

/**
 * Facade. Each method forwards unchanged to its *Kt helper, so the behaviour lives there.
 */
public abstract class FlowKt {

    public static final Object toList(Flow flow, z9.d_2 continuation) {
        return ToListKt.toList(flow, continuation);
    }

    public static final Flow catchFlow(
            Flow flow,
            q_2 f
    ) {
        return FlowCatchKt.catchFlow(flow, f);
    }

    public static final Object collectFlow(
            Flow flow,
            FlowCollector collector,
            z9.d_2 continuation
    ) {
        return FlowCatchKt.collectFlow(flow, collector, continuation);
    }

    public static final Flow onCompletion(
            Flow flow,
            p_2 action
    ) {
        return OnCompletionKt.onCompletion(flow, action);
    }

    public static final Flow flow(p_2 block) {
        return FlowBuilderKt.flow(block);
    }

    public static final Object emitAll(FlowCollector collector, app.flow.Flow flow, z9.d_2 continuation) {
        return EmitAllKt.emitAll(collector, flow, continuation);
    }

    /**
     * Does nothing, because ActiveCheckKt.check has an empty body. emitAll calls it before
     * collecting.
     */
    public static final void ensureActive(FlowCollector collector) {
        ActiveCheckKt.check(collector);
    }
}
