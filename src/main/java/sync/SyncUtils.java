/*
 * Schedules the trip sync, then runs an optional follow-up on the main thread.
 */
package sync;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.util2.GuideUtils;

import tasks.EventBus;

/** Queues the content sync workers, then runs the follow-up on the main thread. */
public final class SyncUtils {

    private SyncUtils() {
    }

    public static void enqueueSyncWorkers(boolean downloadTripList, FragmentActivity activity, Runnable then, Context context) {
        GuideUtils.scheduleTripSync(context, downloadTripList);
        // The follow-up runs as soon as the workers are queued, not when they finish. It is
        // skipped when either then or activity is null.
        if (then != null && activity != null) {
            EventBus.runOnMain(then);
        }
    }
}
