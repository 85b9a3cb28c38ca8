/*
 * Singleton wrapper around androidx.work's process-wide WorkManagerImpl, extending AppUtils.
 * getInstance is synchronized and rebuilds the wrapper whenever androidx.work returns a different
 * instance than the one wrapped. Each call therefore returns a wrapper around the current
 * instance.
 */
package workimpl;

import android.content.Context;

import app.util6.AppUtils;

/**
 * The app's handle on WorkManager: it takes AppUtils' unique-work methods and runs them on the
 * process-wide androidx.work WorkManagerImpl, which WorkManager's initializer set up.
 */
public class WorkManagerImpl extends AppUtils {

    private static WorkManagerImpl instance;

    private final androidx.work.impl.WorkManagerImpl workManager;

    private WorkManagerImpl(androidx.work.impl.WorkManagerImpl workManager) {
        this.workManager = workManager;
    }

    public static synchronized WorkManagerImpl getInstance(Context context) {
        androidx.work.impl.WorkManagerImpl current = androidx.work.impl.WorkManagerImpl.getInstance(context);
        // This is an identity comparison: a newly initialized WorkManager always gets a new
        // wrapper.
        if (instance == null || instance.workManager != current) {
            instance = new WorkManagerImpl(current);
        }
        return instance;
    }

    /** The androidx.work WorkManager the work goes to. */
    public androidx.work.impl.WorkManagerImpl getWorkManager() {
        return workManager;
    }
}
