/*
 * Drives the flow helpers synchronously from plain Java. Each test builds a Flow from a lambda
 * that takes a collector and a continuation, then collects it with toList or collectFlow, passing
 * the no-op continuation K. Because K ignores any resumption, every block here has to finish
 * without suspending, and each collect result is checked directly. The of helper is the shared
 * upstream. The tests cover laziness, the suspension marker, the scope of catchFlow, onCompletion
 * and MutableState.
 */
package plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.flow.Flow;
import app.flow.FlowCollector;
import app.flow.FlowKt;
import app.flow.MutableState;
import app.flow.StateFlowKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class FlowTest {
    /**
     * Continuation with an empty context whose resumeWith discards its result. It only fills the
     * continuation argument the suspend-style methods take, so a block that really suspended would
     * never deliver its values to a test.
     */
    static final Continuation K = new Continuation() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    /**
     * Builds a cold flow that emits the given values in order through the continuation it
     * receives, then returns Unit. The return value of emit is not looked at, and repeated
     * collects emit the same sequence again.
     */
    static Flow of(Object... values) {
        return FlowKt.flow((collector, k) -> {
            for (Object value : values) {
                ((FlowCollector) collector).emit(value, (Continuation) k);
            }
            return Unit.INSTANCE;
        });
    }

    @Test
    public void flowRunsItsBlockOnEachCollectAndToListGathersEveryValue() {
        // One-element array, so the lambda can increment a captured counter.
        int[] runs = {0};
        Flow flow = FlowKt.flow((collector, k) -> {
            runs[0]++;
            return FlowKt.emitAll((FlowCollector) collector, of(1, 2, 3), (Continuation) k);
        });
        // A count of zero here shows that flow() does not run its block when the flow is built.
        // The two toList calls below raise it to 2, one run per collect.
        assertEquals(0, runs[0]);
        assertEquals(Arrays.asList(1, 2, 3), FlowKt.toList(flow, K));
        assertEquals(Arrays.asList(1, 2, 3), FlowKt.toList(flow, K));
        assertEquals(2, runs[0]);
    }

    @Test
    public void suspendedMarkerPassesUpAndOtherResultsBecomeUnit() {
        // A block returning the suspension marker makes toList return that same marker instead of
        // a list. The next assert shows that any other block result, here a String, comes back
        // from collectFlow as Unit.
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        assertSame(suspended, FlowKt.toList(FlowKt.flow((c, k) -> suspended), K));
        List<Object> seen = new ArrayList<>();
        assertSame(Unit.INSTANCE, FlowKt.collectFlow(FlowKt.flow((c, k) -> "other"), (v, k) -> seen.add(v), K));
    }

    @Test
    public void catchFlowHandsUpstreamErrorsToItsFunctionOnly() {
        IllegalStateException boom = new IllegalStateException("boom");
        Flow failing = FlowKt.flow((collector, k) -> {
            ((FlowCollector) collector).emit("a", (Continuation) k);
            throw boom;
        });
        Object[] caught = new Object[1];
        // The handler gets the collector and the exact throwable. Emitting through that collector
        // appends after what upstream already emitted, giving [a, fallback].
        Flow caughtFlow = FlowKt.catchFlow(failing, (collector, e, k) -> {
            caught[0] = e;
            return ((FlowCollector) collector).emit("fallback", (Continuation) k);
        });
        assertEquals(Arrays.asList("a", "fallback"), FlowKt.toList(caughtFlow, K));
        assertSame(boom, caught[0]);

        // catchFlow covers only upstream failures. An exception thrown by the downstream collector
        // reaches the caller unchanged, and the handler, which would throw AssertionError, is
        // never invoked.
        RuntimeException downstream = new RuntimeException("downstream");
        Flow guarded = FlowKt.catchFlow(of(1), (collector, e, k) -> {
            throw new AssertionError("downstream error caught");
        });
        try {
            FlowKt.collectFlow(guarded, (v, k) -> {
                throw downstream;
            }, K);
            fail();
        } catch (RuntimeException e) {
            assertSame(downstream, e);
        }
    }

    @Test
    public void onCompletionRunsOnceAfterTheFlowEndsAlsoOnError() {
        List<Object> seen = new ArrayList<>();
        // The completion action runs after the last value, so seen ends as [1, 2, done].
        Flow flow = FlowKt.onCompletion(of(1, 2), (collector, k) -> seen.add("done"));
        FlowKt.collectFlow(flow, (v, k) -> seen.add(v), K);
        assertEquals(Arrays.asList(1, 2, "done"), seen);

        seen.clear();
        // Upstream throws before emitting anything. The completion action still runs once, and the
        // original IllegalArgumentException still reaches the caller of toList, so seen is exactly
        // [done].
        Flow failing = FlowKt.onCompletion(FlowKt.flow((c, k) -> {
            throw new IllegalArgumentException();
        }), (collector, k) -> seen.add("done"));
        try {
            FlowKt.toList(failing, K);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(Arrays.asList("done"), seen);
        }
    }

    @Test
    public void mutableStateHoldsOneValueThatSetValueAndEmitReplace() {
        // createStateFlow(null) starts with null as its value. Collecting the state yields that
        // one current value, so null counts as a real state here.
        MutableState state = StateFlowKt.createStateFlow(null);
        assertNull(state.getValue());
        assertEquals(Arrays.asList((Object) null), FlowKt.toList(state, K));
        state.setValue("x");
        // Passing state as the collector shows that MutableState is also a FlowCollector. Each
        // emit replaces the value, so after y and z only z remains, overriding the earlier
        // setValue.
        FlowKt.collectFlow(of("y", "z"), state, K);
        assertEquals("z", state.getValue());
        // Collecting gives only the current value, not the history x, y, z.
        assertEquals(Arrays.asList("z"), FlowKt.toList(state, K));
    }
}
