/*
 * Public entry points that pass each call unchanged to the matching package-level helper, so
 * outside callers need only this class.
 */
package app.flow;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public abstract class FlowKt {

    public static final Object toList(Flow flow, Continuation continuation) {
        return ToListKt.toList(flow, continuation);
    }

    public static final Flow catchFlow(
            Flow flow,
            Function3 f
    ) {
        return FlowCatchKt.catchFlow(flow, f);
    }

    public static final Object collectFlow(
            Flow flow,
            FlowCollector collector,
            Continuation continuation
    ) {
        return FlowCatchKt.collectFlow(flow, collector, continuation);
    }

    public static final Flow onCompletion(
            Flow flow,
            Function2 action
    ) {
        return OnCompletionKt.onCompletion(flow, action);
    }

    /**
     * Same as FlowBuilderKt.flow: each collection runs block anew.
     */
    public static final Flow flow(Function2 block) {
        return FlowBuilderKt.flow(block);
    }

    public static final Object emitAll(FlowCollector collector, Flow flow, Continuation continuation) {
        return EmitAllKt.emitAll(collector, flow, continuation);
    }

    /**
     * Delegates to ActiveCheckKt.check, which is a no-op, so emitAll never stops here for a
     * cancelled collector.
     */
    public static final void ensureActive(FlowCollector collector) {
        ActiveCheckKt.check(collector);
    }
}
