/*
 * Keeps process-wide state in memory: one lazily made instance holds cached number formatters, the
 * date-sorting flag and the map regions, and a static flag holds the online state. Nothing here is
 * saved, so all of it is lost when the process ends.
 */
package app.common;

import android.content.Context;

/** App-wide state kept in memory for the running process (cached formatters, ...). */
public final class FlagStore {

    private static FlagStore instance;

    /** Cached formatters; cleared when the language or the home currency changes. */
    public java.text.NumberFormat currencyFormatter;
    public java.text.NumberFormat priceFormatter;
    public java.text.NumberFormat numberFormatter;

    /**
     * Date-sorted POI lists put a POI that began before the shown period on the period's first
     * day (the "start_on_trip_date" setting, read when the store is made).
     */
    public boolean enabled;

    private FlagStore() {
    }

    public static synchronized FlagStore getInstance(Context context) {
        if (instance == null) {
            instance = new FlagStore();
            // The setting is read only when the instance is first made, so a later change to it is
            // not seen until the process restarts; contexts passed on later calls are ignored.
            instance.enabled = settings.AppSettings.prefs(context).getBoolean("start_on_trip_date", false);
        }
        return instance;
    }

    /**
     * Static and volatile, kept apart from the instance, so every thread sees the latest value
     * without calling getInstance; it is false until set.
     */
    private static volatile boolean online;

    /** Whether the main trip's role is set to run online (its ZISONLINE). */
    public static void setOnline(boolean value) {
        online = value;
    }

    public static boolean isOnline() {
        return online;
    }

    // ---- map regions (app.region.BoundingBox) ----

    /** The map region last found for the current destination; null until looked up. */
    public app.region.BoundingBox currentBounds;
    /** The map region the user selected; null when none. */
    public app.region.BoundingBox selectedBounds;

    /** Same as {@link #getInstance}. */
    public static FlagStore of(Context context) {
        return getInstance(context);
    }
}
