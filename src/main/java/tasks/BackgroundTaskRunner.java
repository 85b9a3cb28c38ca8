/*
 * Drives BackgroundTask instances. canRun and beforeRun run on the calling thread, runInBackground
 * runs on a shared cached pool, and then onResult and onFinished, or onCancelled, run through a
 * main-looper Handler. A synchronized identity set links these steps: execute adds the task,
 * cancel removes it, and the posted step treats a missing entry as a cancellation.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs {@link BackgroundTask}s: checks and results on the main thread, the work on a pool. */
public final class BackgroundTaskRunner {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Uses identity rather than equals, so two equal but distinct tasks are tracked separately. It
     * is synchronized so it can be read and changed from more than one thread.
     */
    private static final Set<BackgroundTask> RUNNING =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private static Handler mainHandler;

    private BackgroundTaskRunner() {
    }

    private static synchronized Handler main() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Starts the task; false when canRun() refused it. Call on the main thread. */
    public static boolean execute(final BackgroundTask task) {
        return execute(task, null);
    }

    /**
     * Starts the task; afterResult (when given) runs on the main thread once the result has been
     * handed over or the run was cancelled. False when canRun() refused it.
     */
    public static boolean execute(final BackgroundTask task, final Runnable afterResult) {
        if (!task.canRun()) {
            return false;
        }
        task.beforeRun();
        RUNNING.add(task);
        EXECUTOR.execute(() -> {
            Object value;
            try {
                value = task.runInBackground();
            } catch (Throwable t) {
                Log.w("BackgroundTask", "task failed", t);
                value = null;
            }
            final Object result = value;
            main().post(() -> {
                // cancel only removes the entry: the background work still ran to the end, and its
                // result is dropped here. Two overlapping runs of the same instance share one
                // entry, so the result that arrives later is reported as cancelled.
                if (!RUNNING.remove(task)) {
                    task.onCancelled();
                } else {
                    task.onResult(result);
                    task.onFinished();
                }
                if (afterResult != null) {
                    afterResult.run();
                }
            });
        });
        return true;
    }

    /** Marks the task cancelled: its result is dropped and onCancelled is called instead. */
    public static void cancel(BackgroundTask task) {
        RUNNING.remove(task);
    }

    public static boolean isRunning(BackgroundTask task) {
        return RUNNING.contains(task);
    }
}
