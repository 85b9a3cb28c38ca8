/*
 * Starts trip syncs through GuideUtils and connects TripActivity to TripManager's updates, so the
 * screen reloads after each rewrite.
 */
package sync;

import android.content.Context;

import com.velbevik.view.travel.trip.activity.TripActivity;

import app.util2.GuideUtils;

/** Starting the trip sync and following its results. */
public final class TripSyncUtils {

    private TripSyncUtils() {
    }

    /**
     * Schedules a sync of the trips with the server (with downloadTripList, the trip list is
     * fetched again too) and returns the manager whose updates tell when trips were rewritten.
     */
    public static TripManager getTripManager(Context context, boolean downloadTripList) {
        // The manager is fetched first, so its receiver is registered before the scheduled sync
        // can announce anything.
        TripManager manager = TripManager.get(context);
        GuideUtils.scheduleTripSync(context.getApplicationContext(), downloadTripList);
        return manager;
    }

    /**
     * Syncs the trips and shows them again in the trip screen, once now and again whenever the
     * sync rewrites a trip while the screen is open.
     */
    public static void refreshTrips(boolean downloadTripList, TripActivity activity, Object currentTrip,
                                    Context context) {
        TripManager manager = getTripManager(context, downloadTripList);
        // The observer is bound to the activity's lifecycle, so reloads stop once the screen is
        // destroyed.
        manager.getUpdates().observe(activity, new observers.EventObserver(content -> activity.reload()));
        // This first reload does not wait for the sync; later reloads follow each update event.
        activity.reload();
    }
}
