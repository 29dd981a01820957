/*
 * Flow operators: catchFlow wraps a flow so that its upstream exceptions reach a handler, and
 * collectFlow simply collects a flow.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;

abstract class FlowCatchKt {
    /**
     * An exception thrown upstream goes to f(collector, exception, continuation); one thrown by
     * the downstream collector is rethrown.
     */
    public static final Flow catchFlow(Flow flow, Function3 f) {
        return (collector, continuation) -> {
            // A one-element array lets the inner lambda record the downstream exception, because a
            // lambda can capture only effectively final locals.
            Throwable[] downstream = new Throwable[1];
            try {
                return flow.collect((value, c) -> {
                    try {
                        return collector.emit(value, c);
                    } catch (Throwable e) {
                        // Records which exception came from the collector, so the outer catch can
                        // tell it apart from an upstream failure.
                        downstream[0] = e;
                        throw e;
                    }
                }, continuation);
            } catch (Throwable e) {
                // The comparison is by identity, so only the exact object the collector threw is
                // rethrown. Otherwise the handler's return value becomes the result of collect.
                if (e == downstream[0]) {
                    throw e;
                }
                return f.invoke(collector, e, continuation);
            }
        };
    }

    public static final Object collectFlow(Flow flow, FlowCollector collector, Continuation continuation) {
        return flow.collect(collector, continuation);
    }
}
