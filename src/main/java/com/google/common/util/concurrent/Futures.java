/*
 * Future utilities: getDone reads a finished future's result uninterruptibly, and addCallback
 * registers a listener that, once the future completes, runs on the given executor and routes the
 * result to onSuccess or onFailure.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public abstract class Futures extends GwtFuturesCatchingSpecialization {
    public static void addCallback(final ListenableFuture listenableFuture, final FutureCallback futureCallback, final Executor executor) {
        // Checked here so a null callback fails at registration rather than later on the executor
        // thread.
        Preconditions.checkNotNull(futureCallback);
        listenableFuture.addListener(new CallbackListener(listenableFuture, futureCallback), executor);
    }

    public static Object getDone(final Future future) throws ExecutionException {
        // Throws IllegalStateException when the future is not done, so the get below never waits.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackListener implements Runnable {
        final Future future;
        final FutureCallback callback;

        CallbackListener(final Future future, final FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            final Future future = this.future;
            Object done;
            try {
                done = getDone(future);
            }
            catch (ExecutionException ex) {
                // The wrapper is stripped so the callback sees the task's own exception.
                this.callback.onFailure(ex.getCause());
                return;
            }
            catch (RuntimeException | Error t) {
                this.callback.onFailure(t);
                return;
            }
            // Outside the try, so an exception from onSuccess is not passed to onFailure.
            this.callback.onSuccess(done);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
