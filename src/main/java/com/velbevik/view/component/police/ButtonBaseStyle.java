/*
 * The app's button type, an AppCompatButton with an added String setText that turns null into
 * empty text.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** The app's styled button. */
public class ButtonBaseStyle extends AppCompatButton {

    public ButtonBaseStyle(Context context) {
        super(context);
    }

    public ButtonBaseStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonBaseStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the text; a null string shows nothing. */
    public void setText(String text) {
        // This is an overload, not an override: only calls with a String argument come here, and
        // CharSequence calls go to TextView's own setText.
        super.setText(text == null ? "" : text);
    }
}
