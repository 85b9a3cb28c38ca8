// Stand-in for the mapsforge 0.3 core library (org.mapsforge.core.model), not the real library.
package org.mapsforge.core.model;

/** A map centre with its zoom level. */
public class MapPosition {

    /**
     * No equals or hashCode here, so equal positions still compare unequal, unlike mapsforge's
     * MapPosition.
     */
    public final GeoPoint geoPoint;
    public final byte zoomLevel;

    public MapPosition(GeoPoint geoPoint, byte zoomLevel) {
        this.geoPoint = geoPoint;
        this.zoomLevel = zoomLevel;
    }
}
