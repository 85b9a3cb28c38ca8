/*
 * Checks the Guava-style future helpers of TripQueries against Guava itself. getDoneResult must
 * report a done, pending or failed future exactly as Futures.getDone does. immediateFuture must
 * complete at once, and addCallback must route success and failure to a FutureListener. Guava
 * SettableFutures control the timing, wrapped as the app's ObservableFuture.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import futures.CompletedFuture;
import futures.FutureListener;
import futures.ObservableFuture;

/** TripQueries' Guava-style futures: immediateFuture, addCallback and getDoneResult. */
@RunWith(RobolectricTestRunner.class)
public class FuturesShimTest {

    /** A Guava SettableFuture seen through the app's ObservableFuture. */
    private static ObservableFuture observable(SettableFuture<Object> future) {
        // Each method forwards to the SettableFuture, so completing it fires the listeners
        // registered through addCallback.
        return new ObservableFuture() {
            public void addListener(Runnable listener, Executor executor) { future.addListener(listener, executor); }
            public boolean cancel(boolean b) { return future.cancel(b); }
            public boolean isCancelled() { return future.isCancelled(); }
            public boolean isDone() { return future.isDone(); }
            public Object get() throws InterruptedException, ExecutionException { return future.get(); }
            public Object get(long t, java.util.concurrent.TimeUnit u) throws InterruptedException, ExecutionException { return future.get(); }
        };
    }

    /**
     * Prints the result, or the thrown type with its cause's message when there is a cause, so an
     * ExecutionException is compared by the failure it wraps.
     */
    private static String outcome(Future<?> future, boolean guava) {
        try {
            return String.valueOf(guava ? Futures.getDone(future) : TripQueries.getDoneResult(future));
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + ": " + (t.getCause() != null ? t.getCause().getMessage() : t.getMessage());
        }
    }

    @Test
    public void doneResultsAsGuavaGetDone() {
        SettableFuture<Object> pending = SettableFuture.create();
        SettableFuture<Object> failed = SettableFuture.create();
        failed.setException(new IllegalStateException("broken"));
        // The three futures are completed, still pending and failed. Guava throws
        // IllegalStateException for the pending one, and the shim must produce the same type and
        // message.
        for (Future<?> future : new Future<?>[]{Futures.immediateFuture("v"), pending, failed}) {
            assertEquals(outcome(future, true), outcome(future, false));
        }
        // A null value maps to the shared CompletedFuture.EMPTY instance.
        assertSame(CompletedFuture.EMPTY, TripQueries.immediateFuture(null));
        assertEquals("v", TripQueries.immediateFuture("v").get());
    }

    @Test
    public void callbacksHearSuccessOrFailure() {
        List<String> heard = new ArrayList<>();
        FutureListener listener = new FutureListener() {
            public void onSuccess(Object result) { heard.add("ok " + result); }
            public void onFailure(Throwable error) { heard.add("failed " + error.getMessage()); }
        };
        SettableFuture<Object> later = SettableFuture.create();
        // directExecutor runs the listener on the thread that completes the future. Nothing is
        // heard before set, and each result is heard synchronously at completion.
        TripQueries.addCallback(observable(later), listener, MoreExecutors.directExecutor());
        assertEquals(0, heard.size());
        later.set(7);
        SettableFuture<Object> failing = SettableFuture.create();
        TripQueries.addCallback(observable(failing), listener, MoreExecutors.directExecutor());
        failing.setException(new RuntimeException("no"));
        // A future that is already complete notifies the listener at registration.
        TripQueries.addCallback(TripQueries.immediateFuture(null), listener, MoreExecutors.directExecutor());
        assertEquals(List.of("ok 7", "failed no", "ok null"), heard);
        try {
            // The shim rethrows a failure as an ExecutionException whose cause is the original
            // exception.
            TripQueries.getDoneResult(failing);
            fail();
        } catch (ExecutionException e) {
            assertEquals("no", e.getCause().getMessage());
        }
        assertNull(TripQueries.immediateFuture(null).get());
    }
}
