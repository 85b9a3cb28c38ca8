/*
 * Links voyage refreshes to waiting screens through an app-private broadcast. refreshVoyage sends
 * the voyage id. get lazily registers one receiver on the application context, adds a Trips handle
 * to a shared waiting list, and schedules a trip sync. When the next refresh broadcast arrives,
 * the receiver posts its voyage id to every waiting handle and empties the list, so each handle
 * gets one value.
 */
package app.store;

import android.content.Intent;

import app.util2.GuideUtils;
import app.util5.SqlDatabase;

/** Tells the screens that a voyage's rows changed, so they reload it. */
public final class TripSync {

    /** Broadcast action; the extra VOYAGE_ID holds the voyage id. */
    public static final String ACTION_VOYAGE_REFRESHED = "com.acis.guides.VOYAGE_REFRESHED";
    public static final String EXTRA_VOYAGE_ID = "VOYAGE_ID";

    private TripSync() {
    }

    public static void refreshVoyage(int voyageId, SqlDatabase db) {
        Intent intent = new Intent(ACTION_VOYAGE_REFRESHED);
        intent.putExtra(EXTRA_VOYAGE_ID, voyageId);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(db.context.getPackageName());
        db.context.sendBroadcast(intent);
    }

    // ---- trip refresh handles (app/ui/MultiCallback) ----

    /** One wait for the next trip refresh: {@link #getTrips()} gets the refreshed voyage id once. */
    public static final class Trips {
        /**
         * postValue can be called from any thread, and LiveData keeps the last value, so an
         * observer attached later still sees it.
         */
        private final androidx.lifecycle.MutableLiveData<Integer> trips = new androidx.lifecycle.MutableLiveData<>();

        public androidx.lifecycle.LiveData<Integer> getTrips() {
            return trips;
        }
    }

    /**
     * CopyOnWriteArrayList lets get add handles while the receiver is iterating, without a
     * ConcurrentModificationException.
     */
    private static final java.util.List<Trips> WAITING = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static android.content.BroadcastReceiver refreshReceiver;

    /**
     * Starts a sync of the user's trips (with the trip list itself when downloadTripList) and
     * returns a handle whose LiveData receives the id of the next voyage the sync refreshes.
     */
    public static Trips get(android.content.Context context, boolean downloadTripList) {
        android.content.Context app = context.getApplicationContext();
        synchronized (WAITING) {
            // The receiver is created once per process under the WAITING lock and stays registered
            // on the application context.
            if (refreshReceiver == null) {
                refreshReceiver = new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent intent) {
                        // A broadcast without the extra delivers -1.
                        int voyageId = intent.getIntExtra(EXTRA_VOYAGE_ID, -1);
                        for (Trips waiting : WAITING) {
                            waiting.trips.postValue(voyageId);
                        }
                        // Handles that were posted above are dropped here, so a later refresh does
                        // not reach them.
                        WAITING.clear();
                    }
                };
                android.content.IntentFilter filter = new android.content.IntentFilter(ACTION_VOYAGE_REFRESHED);
                // From API 33 on, the receiver is registered as not exported.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    app.registerReceiver(refreshReceiver, filter, 4 /* Context.RECEIVER_NOT_EXPORTED */);
                } else {
                    app.registerReceiver(refreshReceiver, filter);
                }
            }
        }
        Trips trips = new Trips();
        WAITING.add(trips);
        // The handle is waiting before the sync is scheduled, so it cannot miss the broadcast of
        // the sync started here; still, whichever refresh broadcast arrives first, from any sync,
        // is the one it receives.
        GuideUtils.scheduleTripSync(app, downloadTripList);
        return trips;
    }
}
