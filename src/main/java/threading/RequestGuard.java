/*
 * Stops network code from running on the main thread by comparing the current looper with the main
 * one.
 */
package threading;

import android.os.Looper;

/** Guards network requests: they must not run on the main thread. */
public final class RequestGuard {

    private RequestGuard() {
    }

    /** Throws when called on the main thread, where a blocking request would freeze the screen. */
    public static void ensureReady() {
        // On a thread without a looper, myLooper returns null, so the check passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("network request on the main thread");
        }
    }
}
