/*
 * Measures step lengths per thread. startTask records a start time in a ThreadLocal, and stopTask
 * on IMPL reads and clears it, logs the length and returns it.
 */
package tracing;

import android.util.Log;

/** Times the steps of remote calls: each thread's current step starts with {@link #startTask()}. */
public final class Tracing {

    /** The tracer in use. */
    public static final Tracing IMPL = new Tracing();

    private static final ThreadLocal<Long> STARTED = new ThreadLocal<>();

    private Tracing() {
    }

    /** Starts timing a step on this thread. */
    public static void startTask() {
        STARTED.set(System.nanoTime());
    }

    /** Ends the step started on this thread and returns its length in microseconds (-1 when none). */
    public long stopTask(String name) {
        Long started = STARTED.get();
        // The start time is cleared before the null check, so a second stopTask without a new
        // startTask returns -1.
        STARTED.remove();
        if (started == null) {
            return -1;
        }
        // Integer division truncates: 2,500,999 ns gives 2500 us.
        long micros = (System.nanoTime() - started) / 1000L;
        Log.v("Tracing", name + ": " + micros + "us");
        return micros;
    }
}
