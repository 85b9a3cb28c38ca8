/*
 * A vertical LinearLayout that shows every row of a LinearListAdapter as a child view, rebuilt in
 * full whenever the adapter reports a change.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import adapters.LinearListAdapter;

/** A vertical list that lays out every row of its adapter (no scrolling of its own). */
public class LinearLayoutListView extends LinearLayout {

    private LinearListAdapter adapter;

    public LinearLayoutListView(Context context) {
        this(context, null);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(LinearListAdapter adapter) {
        this.adapter = adapter;
        // The adapter must not be null here; its observer rebuilds the rows on each change.
        adapter.setObserver(this::refresh);
        refresh();
    }

    public LinearListAdapter getAdapter() {
        return adapter;
    }

    private void refresh() {
        // There is no recycling: every refresh drops all child views and asks the adapter for
        // fresh ones, one per row.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, this));
        }
    }
}
