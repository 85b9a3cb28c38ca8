/*
 * Runs the three steps using one shared cached thread pool for the work and a lazily created
 * main-looper Handler for the main-thread steps. execute always moves to the main thread first, so
 * callers on any thread get the same order.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own background-task base. A task is started with {@link #execute()}:
 * {@link #onPreExecute()} runs first on the main thread, {@link #doInBackground()} then runs on a
 * background thread, and its result is handed to {@link #onPostExecute(Object)} on the main thread.
 */
public abstract class AsyncTask {

    /**
     * Shared by every task. A cached pool creates threads as needed, so tasks run side by side
     * rather than waiting in a queue.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    /**
     * Synchronized so that threads racing on first use share one Handler.
     */
    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** The work, run on a background thread; its return value goes to {@link #onPostExecute(Object)}. */
    public abstract Object doInBackground();

    /** Receives the result of {@link #doInBackground()} on the main thread. Tasks without a result step keep this one. */
    public void onPostExecute(Object result) {
        // a task whose work is all in doInBackground has nothing to do with the result
    }

    /** Step run on the main thread before {@link #doInBackground()} starts. Tasks without a pre-step keep this one. */
    public void onPreExecute() {
        // a task without a pre-step starts its work at once
    }

    /**
     * Starts the task: onPreExecute on the main thread, then doInBackground in the background, then
     * onPostExecute with its result on the main thread.
     */
    public final void execute() {
        Runnable start = () -> {
            onPreExecute();
            // The work is handed to the pool only after onPreExecute returns, so the pre-step
            // always finishes before doInBackground starts.
            BACKGROUND.execute(() -> {
                final Object result = doInBackground();
                // The result returns through the main Handler. The base class keeps no per-run
                // state, so one instance can be executed again.
                mainHandler().post(() -> onPostExecute(result));
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            // Off the main thread the whole start is posted, so onPreExecute runs later on the
            // main thread.
            mainHandler().post(start);
        }
    }
}
