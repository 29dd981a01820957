package app.flow;

/**
 * Callers compare the returned object by identity with aa.b_2.c() and pass that value up
 * unchanged.
 */
public interface Flow {
   
    Object collect(FlowCollector collector, z9.d_2 continuation);
}
