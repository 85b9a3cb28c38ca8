/*
 * Holds the integer voyage types stored in ZTRAVELTYPE and maps the server's voyage_type strings
 * onto them.
 */
package types;

/** Voyage types, as the server names them ("voyage_type") and as ZTRAVELTYPE stores them. */
public final class TripInfo {

    public static final int TYPE_TRIP = 1;
    public static final int TYPE_EVENT = 2;
    public static final int TYPE_MAIN_TRIP = 3;
    public static final int TYPE_CRUISE = 4;
    public static final int TYPE_RIVER_CRUISE = 5;

    private TripInfo() {
    }

    /** The stored type of a server voyage type; unknown or empty is a plain trip. */
    public static int getVoyageType(String voyageType) {
        if (voyageType == null) {
            return TYPE_TRIP;
        }
        // The text is trimmed and lower-cased in the root locale, so " Main " maps to
        // TYPE_MAIN_TRIP, while null or an unknown text such as "ferry" maps to TYPE_TRIP.
        switch (voyageType.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "event":
                return TYPE_EVENT;
            case "main_trip":
            case "main":
                return TYPE_MAIN_TRIP;
            case "cruise":
                return TYPE_CRUISE;
            case "river_cruise":
                return TYPE_RIVER_CRUISE;
            default:
                return TYPE_TRIP;
        }
    }

    public static boolean isMainTripType(int type) {
        return type == TYPE_MAIN_TRIP;
    }
}
