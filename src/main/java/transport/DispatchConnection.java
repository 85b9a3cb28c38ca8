/*
 * Describes one outgoing remote call and lets a sending thread wait until another thread has
 * written its request. The sender calls awaitReady while RequestDispatcher.streamReady fills State
 * and sets ready. Both sides meet on State.lock, and the HTTP verb is taken from useGet only once
 * the wait succeeds.
 */
package transport;

import rpc.RpcMetadata;

/**
 * One outgoing remote call over HTTP: the method it calls, whether it goes as a GET (payload in
 * the query string) and the state its request is written to.
 */
public class DispatchConnection {

    /** The remote method: "package.Service/Method". */
    public static class MethodInfo {
        public final String fullName;

        public MethodInfo(String fullName) {
            this.fullName = fullName;
        }
    }

    /** The request as it is written: guarded by {@link #lock}. */
    public static class State {
        public final Object lock = new Object();
        public String httpMethod;
        public String path;
        public RpcMetadata headers;
        public boolean ready;
    }

    public final MethodInfo method;
    public boolean useGet;
    public final State state = new State();

    public DispatchConnection(String methodFullName) {
        this.method = new MethodInfo(methodFullName);
    }

    /** Waits until the request headers were written, at most timeoutMs; true when they were. */
    public boolean awaitReady(long timeoutMs) throws InterruptedException {
        // The deadline is fixed once, so a wakeup that finds ready still false shortens the wait
        // rather than restarting it; e.g. timeoutMs 500 and a wakeup after 200 ms leaves 300.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (state.lock) {
            while (!state.ready) {
                long left = end - System.currentTimeMillis();
                // Returning here also keeps wait from ever being called with 0, which would wait
                // with no time limit.
                if (left <= 0) {
                    return false;
                }
                state.lock.wait(left);
            }
            state.httpMethod = useGet ? "GET" : "POST";
            return true;
        }
    }
}
