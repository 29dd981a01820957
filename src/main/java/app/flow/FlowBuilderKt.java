/*
 * Wraps a block in a SafeFlow, which reruns it per collector.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

abstract class FlowBuilderKt {
   
    public static final Flow flow(Function2 block) {
        return new SafeFlow(block);
    }
}
