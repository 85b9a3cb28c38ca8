/*
 * Extends MarkerVector with direct access to the pin colour, the text and the text paint, for pins
 * whose colour is set by value rather than by marker type. Each setter stores the value and calls
 * invalidate so the next onDraw uses it.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.util.AttributeSet;

/** An itinerary pin: its colour is set directly and it may carry a title. */
public class MarkerItineraryVector extends MarkerVector {

    public MarkerItineraryVector(Context context) {
        super(context);
    }

    public MarkerItineraryVector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A pin in this colour, without text. */
    public void setSubjectMarker(int color) {
        pinColor = color;
        // With no text, onDraw paints only the pin and onMeasure uses the base size.
        label = null;
        invalidate();
    }

    public int getMarkerColor() {
        return pinColor;
    }

    public void setMarkerColor(int color) {
        pinColor = color;
        invalidate();
    }

    public String getMarkerText() {
        return label;
    }

    public void setMarkerText(String text) {
        label = text;
        invalidate();
    }

    public android.graphics.Paint getTextPaint() {
        // Returns the live paint used by onDraw, so changes made through it apply from the next
        // draw.
        return labelPaint;
    }
}
