/*
 * Holds the map coordinate of one guide.
 */
package guide;

import com.skobbler.ngx.SKCoordinate;

/** A guide shown on the map at its position. */
public class GuideItem {

    public SKCoordinate coordinate;

    public GuideItem(SKCoordinate coordinate) {
        this.coordinate = coordinate;
    }
}
