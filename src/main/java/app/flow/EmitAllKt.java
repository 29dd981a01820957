package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.Unit;

abstract class EmitAllKt {
    public static final Object emitAll(
            FlowCollector collector,
            Flow flow,
            Continuation continuation
    ) {
        FlowKt.ensureActive(collector);
        Object result = flow.collect(collector, continuation);
        // IntrinsicsKt.getCOROUTINE_SUSPENDED() is passed up unchanged. Any other result is replaced by Unit.INSTANCE.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
