/*
 * A plain image view for an airline logo, adding only a public loadFailed flag that code loading
 * the logo can set and read.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** Airline logo; {@link #loadFailed} is set when the logo could not be loaded. */
public class AirLineImageView extends AppCompatImageView {

    public boolean loadFailed;

    public AirLineImageView(Context context) {
        super(context);
    }

    public AirLineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AirLineImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
