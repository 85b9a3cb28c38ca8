// Stand-in for the mapsforge 0.3 map library (org.mapsforge.android.maps), not the real library.
// It draws no map: it only keeps the view's size and the position (centre and zoom) it shows.
package org.mapsforge.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

    private final MapViewPosition mapViewPosition = new MapViewPosition();

    /**
     * Both constructors accept any Context; mapsforge 0.3 throws IllegalArgumentException unless
     * it is a MapActivity.
     */
    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /** The centre and zoom level shown. */
    public MapViewPosition getMapViewPosition() {
        return mapViewPosition;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
