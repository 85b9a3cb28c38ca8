/*
 * Covers small GuideUtils helpers: resource and view id names for debugging, main-thread
 * detection, input-source matching, and building ListenableFutures either from a completer
 * callback or from a coroutine Deferred. Each test calls a helper once with a normal case and once
 * with an edge case, such as a missing id, a background thread or a resolver that throws.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.acis.guides.R;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.CompletableDeferredKt;

/** GuideUtils' debug-name, thread-check, input-source and future helpers. */
@RunWith(RobolectricTestRunner.class)
public class GuideUtilsShimsTest {

    @Test
    public void debugNames() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("holder_image", GuideUtils.getResourceName(R.id.holder_image, context));
        // A negative id gives UNKNOWN, while an id that looks like an app resource but has none
        // gives a question mark followed by the decimal id.
        assertEquals("UNKNOWN", GuideUtils.getResourceName(-1, context));
        assertEquals("?" + 0x7f0fffff, GuideUtils.getResourceName(0x7f0fffff, context));
        View view = new View(context);
        // A view with no id set also reads as UNKNOWN.
        assertEquals("UNKNOWN", GuideUtils.getViewIdName(view));
        view.setId(R.id.holder_image);
        assertEquals("holder_image", GuideUtils.getViewIdName(view));
    }

    @Test
    public void mainThreadChecks() throws Exception {
        assertTrue(GuideUtils.isMainThread());
        GuideUtils.assertMainThread();
        AtomicReference<Throwable> off = new AtomicReference<>();
        // assertMainThread runs on a plain thread. The throwable is captured and checked
        // afterwards because an exception on another thread would not fail the test by itself.
        Thread thread = new Thread(() -> {
            try {
                GuideUtils.assertMainThread();
            } catch (Throwable t) {
                off.set(t);
            }
        });
        thread.start();
        thread.join();
        assertTrue(off.get() instanceof IllegalStateException);
        assertEquals("Not in application's main thread", off.get().getMessage());
    }

    @Test
    public void inputSourceNeedsEveryBit() {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // isFromSource needs every bit of the asked source: a touchscreen event has all the
        // pointer-class bits but not all the mouse bits.
        assertTrue(GuideUtils.isFromSource(event, InputDevice.SOURCE_CLASS_POINTER));
        assertFalse(GuideUtils.isFromSource(event, InputDevice.SOURCE_MOUSE));
    }

    @Test
    public void futuresResolveAndFail() throws Exception {
        AtomicReference<CallbackToFutureAdapter.Completer<Object>> completer = new AtomicReference<>();
        // The resolver's returned string only labels the future; the future stays pending until
        // the stored completer is set.
        ListenableFuture<Object> future = GuideUtils.getFuture(c -> {
            completer.set(c);
            return "test";
        });
        assertFalse(future.isDone());
        completer.get().set("done");
        assertEquals("done", future.get());
        // An exception thrown inside the resolver fails the future, and get reports it wrapped in
        // an ExecutionException.
        ListenableFuture<Object> failing = GuideUtils.getFuture(c -> {
            throw new IllegalStateException("resolver");
        });
        try {
            failing.get();
            fail();
        } catch (ExecutionException e) {
            assertEquals("resolver", e.getCause().getMessage());
        }

        // The bridged future stays pending until the Deferred completes, then yields the same
        // value.
        kotlinx.coroutines.CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);
        ListenableFuture<Object> bridged = GuideUtils.asListenableFuture(deferred);
        assertFalse(bridged.isDone());
        deferred.complete(42);
        assertEquals(42, bridged.get(2, TimeUnit.SECONDS));
    }
}
