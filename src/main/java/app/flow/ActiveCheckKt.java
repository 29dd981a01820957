/*
 * Active-check hook called by FlowKt.ensureActive; it does nothing.
 */
package app.flow;

abstract class ActiveCheckKt {
    public static final void check(FlowCollector collector) {
        // No-op.
    }
}
