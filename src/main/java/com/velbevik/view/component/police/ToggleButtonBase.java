/*
 * The app's two-state button, an AppCompatToggleButton with no behaviour of its own.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatToggleButton;

/** The app's styled two-state button (one half of a two-button toggle group). */
public class ToggleButtonBase extends AppCompatToggleButton {

    public ToggleButtonBase(Context context) {
        super(context);
    }

    public ToggleButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
