/*
 * Sorts what post receives: AsyncTask instances are started, other Runnables run on the main
 * thread, and any other object goes to every registered listener on the main thread. runOnMain
 * runs inline when already on the main thread and otherwise posts to a lazily created Handler.
 * executeInBackground uses a separate cached pool.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's task runner and event bus: tasks (AsyncTask or Runnable) are run, other objects are
 * delivered to the registered listeners on the main thread.
 */
public final class EventBus {

    /** Receives the events posted with {@link #post(Object)}. */
    public interface Listener {
        void onEvent(Object event);
    }

    /**
     * Copy-on-write, so a listener can register or unregister while an event is being delivered
     * without disturbing the loop.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    private EventBus() {
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void register(Listener listener) {
        // Null is ignored, and so is any listener already present by equals, so a listener
        // registered twice still gets each event once.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    /** Runs a task, or delivers any other object to the listeners. */
    public static void post(Object event) {
        if (event == null) {
            return;
        }
        // AsyncTask is tested before Runnable, so a subclass that also implements Runnable is
        // executed as a task.
        if (event instanceof AsyncTask) {
            execute((AsyncTask) event);
        } else if (event instanceof Runnable) {
            execute((Runnable) event);
        } else {
            // Listeners are called in registration order, inline when post is called on the main
            // thread.
            runOnMain(() -> {
                for (Listener listener : LISTENERS) {
                    listener.onEvent(event);
                }
            });
        }
    }

    /** Starts an async task: pre-step now, work in the background, result on the main thread. */
    public static void execute(AsyncTask task) {
        task.execute();
    }

    /** Runs a UI task on the main thread (at once when already there). */
    public static void execute(Runnable task) {
        runOnMain(task);
    }

    /** Runs a task on a background thread. */
    public static void executeInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler().post(task);
        }
    }
}
