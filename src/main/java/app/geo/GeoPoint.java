/*
 * A mutable, serializable coordinate pair that also carries two flags projections set for points
 * beyond the world's east or west edge; it can be built from raw degrees or from a platform
 * Location.
 */
package app.geo;

import android.location.Location;

/** A latitude/longitude pair in degrees. */
public class GeoPoint implements java.io.Serializable {

    public double latitude;
    public double longitude;
    /** Set by map projections when the point lies east of the world's last pixel column. */
    public boolean pastEastEdge;
    /** Set by map projections when the point lies west of the world's first pixel column. */
    public boolean pastWestEdge;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(Location location) {
        // Only the two coordinates are taken from the Location; both edge flags start false.
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** True for a position on the globe (the -500 "no position" marker is not). */
    public boolean isValid() {
        // Bounds are inclusive, so the poles and ±180 are valid; e.g. latitude -500 fails the
        // first test whatever the longitude, and NaN fails because every comparison with NaN is
        // false.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }
}
