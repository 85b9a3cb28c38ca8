/*
 * Runs a four-step task across threads: execute checks canExecute and calls onPreExecute on the
 * caller's thread, hands doInBackground to a shared cached pool, then posts onPostExecute with
 * that result back to the main looper. Both executors live in the nested Runner and are shared by
 * every task.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A form task: {@link #canExecute()} and {@link #onPreExecute()} on the main thread,
 * {@link #doInBackground()} on a background thread, then {@link #onPostExecute(Object)} with its
 * value on the main thread. Started with {@link #execute(AsyncCallback)}.
 */
public interface AsyncCallback {

    boolean canExecute();

    void onPreExecute();

    Object doInBackground();

    boolean onPostExecute(Object result);

    /** Runs the task when canExecute allows it; returns whether it was started. Call on the main thread. */
    static boolean execute(AsyncCallback task) {
        if (!task.canExecute()) {
            return false;
        }
        task.onPreExecute();
        Runner.BACKGROUND.execute(() -> {
            Object result = task.doInBackground();
            // The result is captured by the lambda so it reaches the main thread unchanged; the
            // boolean onPostExecute returns is ignored here.
            Runner.MAIN.post(() -> task.onPostExecute(result));
        });
        return true;
    }

    /** Threads shared by every AsyncCallback run. */
    final class Runner {
        static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
        static final Handler MAIN = new Handler(Looper.getMainLooper());

        private Runner() {
        }
    }
}
