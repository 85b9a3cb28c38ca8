/*
 * Builds a latitude/longitude box a given distance around a point, and checks that platform and
 * weather locations have coordinates that GeoPoint accepts.
 */
package app.common;

import app.geo.GeoPoint;

/** Geographic boxes around points. */
public final class LocationChecks {

    /** Metres in one degree of latitude. */
    private static final double METERS_PER_DEGREE = 111_320.0;

    private LocationChecks() {
    }

    /** A latitude/longitude box. */
    public static final class Bounds {
        public final double minLat;
        public final double maxLat;
        public final double minLon;
        public final double maxLon;

        public Bounds(double minLat, double maxLat, double minLon, double maxLon) {
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLon = minLon;
            this.maxLon = maxLon;
        }
    }

    /** The box reaching {@code meters} north, south, east and west of the point. */
    public static Bounds boundsAround(GeoPoint center, double meters) {
        // For 1000 m at latitude 60 this gives about 0.00898 degrees of latitude, and since cos 60
        // is 0.5, about 0.01797 degrees of longitude.
        double latDelta = meters / METERS_PER_DEGREE;
        double cosLat = Math.cos(Math.toRadians(center.latitude));
        // Near a pole the cosine tends to 0 and the division would grow without bound, so the
        // longitude span is capped at 180 degrees each way.
        double lonDelta = cosLat < 1e-9 ? 180.0 : Math.min(180.0, meters / (METERS_PER_DEGREE * cosLat));
        // Edges are neither clamped nor wrapped, so a box near a pole or the 180th meridian can
        // reach past ±90 or ±180.
        return new Bounds(center.latitude - latDelta, center.latitude + latDelta,
                center.longitude - lonDelta, center.longitude + lonDelta);
    }

    /** True for a non-null location whose position lies on the globe. */
    public static boolean isValidLocation(android.location.Location location) {
        return location != null && new GeoPoint(location.getLatitude(), location.getLongitude()).isValid();
    }

    /** True when the weather location's coordinates lie on the globe. */
    public static boolean isValid(weatherlocation.WeatherLocation location) {
        return location != null && new GeoPoint(location.latitude, location.longitude).isValid();
    }
}
