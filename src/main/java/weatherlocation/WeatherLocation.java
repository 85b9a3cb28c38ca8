/*
 * Mutable holder of a weather location. mode starts as LOCATION_COORDINATE, and the constructor
 * sets only latitude and longitude.
 */
package weatherlocation;

import weather.LocationMode;

/** Where the weather is asked for. */
public class WeatherLocation {

    public LocationMode mode = LocationMode.LOCATION_COORDINATE;
    public double latitude;
    public double longitude;

    public WeatherLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
