/*
 * A mutable state flow holding one volatile value. setValue and emit replace the value, and each
 * collect emits the value held at that moment once to the collector.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.internal.NullSurrogateKt;

/**
 * Holds one value (null kept as the NULL placeholder); collect emits the value held.
 */
final class MutableStateImpl extends BaseFlow implements MutableState {
    private volatile Object value;

    MutableStateImpl(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        // Turns the NULL placeholder back into null, so callers never see the placeholder.
        return value == NullSurrogateKt.NULL ? null : value;
    }

    @Override
    public void setValue(Object value) {
        // Stores a null as the placeholder, which getValue turns back into null.
        this.value = value == null ? NullSurrogateKt.NULL : value;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        // Here emit is a plain write. It never suspends and always returns Unit.
        setValue(value);
        return Unit.INSTANCE;
    }

    @Override
    public Object doCollect(FlowCollector collector, Continuation continuation) {
        return collector.emit(getValue(), continuation);
    }
}
