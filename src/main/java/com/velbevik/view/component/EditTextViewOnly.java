/*
 * A text view styled to look like an input, adding no behaviour beyond AppCompatTextView; its text
 * is set by the code that runs the picker.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A field that looks like an input but is only shown and clicked (its value comes from a picker). */
public class EditTextViewOnly extends AppCompatTextView {

    public EditTextViewOnly(Context context) {
        super(context);
    }

    public EditTextViewOnly(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextViewOnly(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
