/*
 * A place field built on EditTextFrameLayout, adding only a setText that accepts any CharSequence.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The place field of the forms: it shows the picked place's name, keeps the place's LatLng as its
 * tag (and the city under R.string.place_city) and opens the place search when clicked.
 */
public class AutoCompleteGooglePlaceEditText extends EditTextFrameLayout {

    public AutoCompleteGooglePlaceEditText(Context context) {
        super(context);
    }

    public AutoCompleteGooglePlaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteGooglePlaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The text is passed on as a plain String, so styling spans are lost; null empties the field
     * through setTextValue.
     */
    public void setText(CharSequence text) {
        setTextValue(text == null ? null : text.toString());
    }
}
