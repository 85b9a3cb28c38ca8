// Stand-in for the Skobbler maps SDK (com.skobbler.ngx), not the real library.
package com.skobbler.ngx;

/** A map position in degrees. */
public class SKCoordinate {

    private double latitude;
    private double longitude;

    public SKCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "[" + latitude + ", " + longitude + "]";
    }
}
