/*
 * A serializable value object for one itinerary activity, with public fields that callers fill and
 * read directly. The coordinates start as NaN, so a missing place can be told apart from a real
 * one.
 */
package itinerary;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/** An item of the itinerary (an activity): times in epoch seconds, its zone, place and texts. */
public class ItineraryItem implements Serializable {

    public int serverId;
    public String title;
    public String notes;
    public String address;
    public long startTime;
    public long endTime;
    /** Zone id of the item's place ("Europe/Paris"), null when unknown. */
    public String timeZone;
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;

    /** The item's place, null when it has none. */
    public LatLng getLocation() {
        // If either coordinate is still NaN there is no place. A point at latitude 0, longitude 0
        // is still returned as a real location.
        return Double.isNaN(latitude) || Double.isNaN(longitude) ? null : new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        // An untitled item shows as an empty string rather than "null".
        return title == null ? "" : title;
    }
}
