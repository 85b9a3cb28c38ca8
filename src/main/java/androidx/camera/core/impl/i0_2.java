package androidx.camera.core.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own background-task base (kept under this package name by the first commit; it is not
 * a CameraX class). A task is started with {@link #execute()}: {@link #D0()} runs first on the main
 * thread, {@link #j0()} then runs on a background thread, and its result is handed to
 * {@link #B0(Object)} on the main thread.
 */
public abstract class i0_2 {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** The work, run on a background thread; its return value goes to {@link #B0(Object)}. */
    public abstract Object j0();

    /** Receives the result of {@link #j0()} on the main thread. Tasks without a result step keep this one. */
    public void B0(Object result) {
        // a task whose work is all in j0 has nothing to do with the result
    }

    /** Step run on the main thread before {@link #j0()} starts. Tasks without a pre-step keep this one. */
    public void D0() {
        // a task without a pre-step starts its work at once
    }

    /** Starts the task: D0 on the main thread, then j0 in the background, then B0 with its result on the main thread. */
    public final void execute() {
        Runnable start = () -> {
            D0();
            BACKGROUND.execute(() -> {
                final Object result = j0();
                mainHandler().post(() -> B0(result));
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            mainHandler().post(start);
        }
    }
}
