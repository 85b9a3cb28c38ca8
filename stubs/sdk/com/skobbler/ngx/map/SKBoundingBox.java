// Stand-in for the Skobbler maps SDK (com.skobbler.ngx), not the real library.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/** A map region given by its top-left and bottom-right corners. */
public class SKBoundingBox {

    private SKCoordinate topLeft;
    private SKCoordinate bottomRight;

    public SKBoundingBox(SKCoordinate topLeft, SKCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public SKCoordinate getTopLeft() {
        return topLeft;
    }

    public SKCoordinate getBottomRight() {
        return bottomRight;
    }

    @Override
    public String toString() {
        return "SKBoundingBox " + topLeft + " " + bottomRight;
    }
}
