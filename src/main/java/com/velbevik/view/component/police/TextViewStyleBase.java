/*
 * The app's text view type, an AppCompatTextView with an added String setText that turns null into
 * empty text.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's styled text view (labels, titles, text buttons). */
public class TextViewStyleBase extends AppCompatTextView {

    public TextViewStyleBase(Context context) {
        super(context);
    }

    public TextViewStyleBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewStyleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the text; a null string shows nothing. */
    public void setText(String text) {
        // This is an overload: calls whose argument is typed CharSequence skip this method and go
        // to TextView's own setText.
        super.setText(text == null ? "" : text);
    }
}
