// Stand-in for the mapsforge 0.3 map library (org.mapsforge.android.maps), not the real library.
package org.mapsforge.android.maps;

import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.core.model.MapPosition;

/** The position a map view shows: its centre and zoom level. */
public class MapViewPosition {

    private MapPosition mapPosition = new MapPosition(new GeoPoint(0, 0), (byte) 0);

    public synchronized MapPosition getMapPosition() {
        return mapPosition;
    }

    public synchronized void setMapPosition(MapPosition position) {
        mapPosition = position;
    }
}
