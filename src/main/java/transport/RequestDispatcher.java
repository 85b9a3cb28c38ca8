/*
 * Publishes a written request into a DispatchConnection.State and wakes the threads blocked in
 * awaitReady.
 */
package transport;

import rpc.RpcMetadata;

/** Marks a call's request as written and wakes whoever waits to send it. */
public final class RequestDispatcher {

    private RequestDispatcher() {
    }

    /** Records the headers and path of the request; the caller holds state.lock. */
    public static void streamReady(DispatchConnection.State state, RpcMetadata headers, String path) {
        state.headers = headers;
        state.path = path;
        // ready is set before notifyAll so a woken waiter's loop sees it; without state.lock held,
        // notifyAll throws IllegalMonitorStateException.
        state.ready = true;
        state.lock.notifyAll();
    }
}
