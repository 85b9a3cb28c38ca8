// Stand-in for the mapsforge 0.3 core library (org.mapsforge.core.model), not the real library.
package org.mapsforge.core.model;

/** A latitude/longitude pair in degrees. */
public class GeoPoint {

    /**
     * No equals or hashCode here, so equal coordinates still compare unequal, unlike mapsforge's
     * GeoPoint.
     */
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
