/*
 * Collects every value of a flow into a new ArrayList.
 */
package app.flow;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

abstract class ToListKt {
    /**
     * Gathers every value the flow emits; a suspended collect is passed up unchanged.
     */
    public static final Object toList(Flow flow, Continuation continuation) {
        List<Object> list = new ArrayList<>();
        Object result = flow.collect((value, c) -> {
            list.add(value);
            return Unit.INSTANCE;
        }, continuation);
        // If collect returns the COROUTINE_SUSPENDED marker, that marker is returned and the
        // partly filled list is not.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : list;
    }
}
