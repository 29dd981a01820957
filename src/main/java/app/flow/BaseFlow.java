/*
 * A base flow whose final collect passes every collector straight to doCollect, so a subclass
 * implements only doCollect.
 */
package app.flow;

import kotlin.coroutines.Continuation;

/**
 * Base of the flows here: collect hands each collector to doCollect.
 */
abstract class BaseFlow implements Flow {

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        return doCollect(collector, continuation);
    }

    public abstract Object doCollect(FlowCollector collector, Continuation continuation);
}
