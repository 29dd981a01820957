/*
 * A flow operator that runs a completion action after the upstream collection ends, whether
 * collect returned or threw.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

abstract class OnCompletionKt {
    /**
     * Runs action(collector, continuation) once the upstream flow has ended, normally or by an
     * exception, which is then rethrown.
     */
    public static final Flow onCompletion(Flow flow, Function2 action) {
        return (collector, continuation) -> {
            Object result;
            try {
                result = flow.collect(collector, continuation);
            } catch (Throwable e) {
                // The action runs before the exception propagates, and the exception itself is not
                // passed to it.
                action.invoke(collector, continuation);
                throw e;
            }
            action.invoke(collector, continuation);
            // After a normal return, collect's own result is passed back once the action has run.
            return result;
        };
    }
}
