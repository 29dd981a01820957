/*
 * Checks how Futures.addCallback delivers results and how Futures.getDone treats pending and done
 * SettableFutures, with every callback call recorded in calls.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class FuturesTest {
    /**
     * JUnit makes a new instance for each test, so calls starts empty in each.
     */
    private final List<Object> calls = new ArrayList<>();

    private final FutureCallback<Object> callback = new FutureCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
            calls.add("ok " + result);
        }

        @Override
        public void onFailure(Throwable t) {
            calls.add(t);
        }
    };

    @Test
    public void callbackGetsTheValueOrTheUnwrappedCauseOnTheExecutor() {
        List<Runnable> queued = new ArrayList<>();
        // The executor only queues, so set() must not reach the callback until the queued task is
        // run by hand.
        Executor executor = queued::add;
        SettableFuture<Object> future = SettableFuture.create();
        Futures.addCallback(future, callback, executor);
        future.set("v");
        assertEquals(1, queued.size());
        assertEquals(0, calls.size());
        queued.get(0).run();
        assertEquals("ok v", calls.get(0));

        IOException cause = new IOException();
        SettableFuture<Object> failed = SettableFuture.create();
        failed.setException(cause);
        // A failed future hands the callback the very IOException, not a wrapper; with an already
        // done future and a direct executor, the callback runs inside addCallback.
        Futures.addCallback(failed, callback, Runnable::run);
        assertSame(cause, calls.get(1));
    }

    @Test
    public void getDoneRejectsAFutureThatIsNotDone() throws Exception {
        // getDone throws IllegalStateException on a pending future instead of waiting.
        try {
            Futures.getDone(SettableFuture.create());
            fail();
        } catch (IllegalStateException expected) {
        }
        SettableFuture<Object> done = SettableFuture.create();
        done.set(3);
        assertEquals(3, Futures.getDone(done));
    }
}
