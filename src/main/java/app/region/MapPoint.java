/*
 * A SubjectBubbleItem that also carries the latitude and longitude where its bubble sits on the
 * map.
 */
package app.region;

import bubble.SubjectBubbleItem;

/** A point shown on the map with its bubble. */
public class MapPoint extends SubjectBubbleItem {

    public double latitude;
    public double longitude;

    public MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
