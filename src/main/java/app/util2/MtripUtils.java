/*
 * Records when the trip data last changed, as a millisecond timestamp in the app settings, and
 * then asks GuideUtils to schedule the trip sync.
 */
package app.util2;

import android.content.Context;

import settings.AppSettings;

/** Marks the trip data as changed on the server, so the trip sync brings the device up to date. */
public final class MtripUtils {

    public static final String KEY_TRIP_UPDATED_AT = "trip_updated_at";

    private MtripUtils() {
    }

    /** Records the change and schedules the trip sync ({@code downloadTripList}: the trip list too). */
    public static void markUpdated(Context context, boolean downloadTripList) {
        // A null context skips both the timestamp and the sync.
        if (context == null) {
            return;
        }
        AppSettings.prefs(context).edit().putLong(KEY_TRIP_UPDATED_AT, System.currentTimeMillis()).apply();
        GuideUtils.scheduleTripSync(context, downloadTripList);
    }
}
