package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

final class SafeFlow extends BaseFlow {
    private final Function2 block;

    public SafeFlow(Function2 block) {
        this.block = block;
    }

    /**
     * Runs block afresh for each collector. Results follow the same rule as emitAll: IntrinsicsKt.getCOROUTINE_SUSPENDED()
     * passes through, anything else becomes Unit.INSTANCE.
     */
    @Override
    public Object doCollect(FlowCollector collector, Continuation continuation) {
        Object result = block.invoke(collector, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
