/*
 * A RecyclerView subclass used as the app's list and grid view; it adds nothing to RecyclerView.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The app's list/grid view. */
public class StickyListHeadersRecyclerGridView extends RecyclerView {

    public StickyListHeadersRecyclerGridView(Context context) {
        super(context);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
