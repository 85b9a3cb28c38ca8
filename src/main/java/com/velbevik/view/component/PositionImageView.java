/*
 * A centred text view that shows a place's icon as a font glyph; setLabel sets the glyph and, when
 * one is given, the typeface.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** The icon of a place in a map bubble: an icon-font letter drawn in the given typeface. */
public class PositionImageView extends AppCompatTextView {

    public PositionImageView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PositionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setLabel(String label, Typeface typeface) {
        // A null typeface keeps the one already set; a null label shows nothing.
        if (typeface != null) {
            setTypeface(typeface);
        }
        setText(label == null ? "" : label);
    }
}
