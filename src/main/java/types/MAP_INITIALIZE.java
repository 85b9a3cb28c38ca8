package types;

/** How a map screen places itself when it opens. */
public enum MAP_INITIALIZE {
    /** Centre on the given latitude, longitude and zoom. */
    CENTER_ON_POSITION,
    /** Centre on the user's location. */
    CENTER_ON_USER,
    /** Fit the trip's places. */
    FIT_TRIP
}
