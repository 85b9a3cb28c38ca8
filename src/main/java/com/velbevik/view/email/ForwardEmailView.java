/*
 * Adds no behaviour to AppCompatTextView. Its three constructors pass straight through, so the
 * view can be built in code, inflated from layout XML, or given a default style attribute.
 */
package com.velbevik.view.email;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Tells the user that booking e-mails forwarded to the app's address are added to the trip. */
public class ForwardEmailView extends AppCompatTextView {

    public ForwardEmailView(Context context) {
        super(context);
    }

    public ForwardEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForwardEmailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
