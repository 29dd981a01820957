package app.flow;

/**
 * Sink for values. MutableState is both a source and this sink.
 */
public interface FlowCollector {
    Object emit(Object value, z9.d_2 continuation);
}
