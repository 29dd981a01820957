package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Callers compare the returned object by identity with IntrinsicsKt.getCOROUTINE_SUSPENDED() and pass that value up
 * unchanged.
 */
public interface Flow {
   
    Object collect(FlowCollector collector, Continuation continuation);
}
