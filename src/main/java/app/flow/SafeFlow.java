package app.flow;

import ga.p_2;

import w9.r_2;

final class SafeFlow extends BaseFlow {
    private final p_2 block;

    public SafeFlow(p_2 block) {
        this.block = block;
    }

    /**
     * Runs block afresh for each collector. Results follow the same rule as emitAll: aa.b_2.c()
     * passes through, anything else becomes r_2.a.
     */
    @Override
    public Object doCollect(FlowCollector collector, z9.d_2 continuation) {
        Object result = block.invoke(collector, continuation);
        if (result == aa.b_2.c()) {
            return result;
        }
        return r_2.a;
    }
}
