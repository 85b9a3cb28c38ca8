/*
 * Stores the location-tracking mode in the app settings. It also keeps the cached money and number
 * formatters in FlagStore in step with the main trip: opening or refreshing the trip drops them,
 * so they are built again on next use.
 */
package app.settings;

import android.content.Context;

import settings.AppSettings;

/** Stored location-tracking mode (3 = tracking on; 0 = off). */
public final class CurrencySettings {

    public static final String KEY_LOCATION_MODE = "location_mode";
    public static final int LOCATION_MODE_TRACKING = 3;

    private CurrencySettings() {
    }

    public static int getLocationMode(Context context) {
        // An unset mode reads as 0, which means off.
        return AppSettings.prefs(context).getInt(KEY_LOCATION_MODE, 0);
    }

    public static void setLocationMode(Context context, int mode) {
        AppSettings.prefs(context).edit().putInt(KEY_LOCATION_MODE, mode).apply();
    }

    // ----- used by app.trip.query.TripQueries -----

    public static final String KEY_TRIP_OPENED_AT = "main_trip_opened_at";

    /** Drops the cached money and number formats (they follow the main trip). */
    public static void releaseResources(Context context) {
        app.common.FlagStore store = app.common.FlagStore.getInstance(context);
        store.currencyFormatter = null;
        store.priceFormatter = null;
        store.numberFormatter = null;
    }

    /** The main trip changed: remembers when, and drops the cached formats. */
    public static void markTripOpened(Context context) {
        // The timestamp is stored with apply, so it is written asynchronously, while the
        // formatters are dropped at once.
        AppSettings.prefs(context).edit().putLong(KEY_TRIP_OPENED_AT, System.currentTimeMillis()).apply();
        releaseResources(context);
    }

    /** The main trip's data changed: the cached formats are built again on next use. */
    public static void refresh(Context context) {
        releaseResources(context);
    }
}
