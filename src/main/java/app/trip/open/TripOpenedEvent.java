/*
 * A Runnable meant for a background thread. When the chosen trip differs from the previous one, it
 * looks up the trip's role and updates the voyage state through TripQueries. It then always posts
 * to the main thread to hide the loading indicator.
 */
package app.trip.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.dao.model.container.travel.TravelRoles;

import app.loading.LoadingIndicator;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;

/** Makes a trip the main one (off the main thread), then hides the loading indicator. */
public class TripOpenedEvent implements Runnable {

    public final int previousTripId;
    public final int tripId;
    private final FragmentActivity activity;

    public TripOpenedEvent(int previousTripId, FragmentActivity activity, int tripId) {
        this.previousTripId = previousTripId;
        this.activity = activity;
        this.tripId = tripId;
    }

    @Override
    public void run() {
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        try {
            // Reopening the same trip skips the database work, but the indicator is still hidden.
            if (tripId != previousTripId) {
                SqlDatabase db = SqlDatabase.getInstance(context);
                TravelRoles role = TripQueries.getRoleForVoyage(tripId, db);
                TripQueries.updateVoyageState(tripId, role, db);
            }
        } finally {
            // In finally so the indicator is hidden even when the update throws; the work is
            // posted to the main looper because it touches views.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The activity may have finished while the update ran, and hiding is then skipped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    LoadingIndicator.hide(activity);
                }
            });
        }
    }
}
