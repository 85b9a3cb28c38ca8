/*
 * Lives in the same package as ScrimInsetsFrameLayout so that outside code can reach the layout's
 * package-private members. It can read or replace the inset rectangle, read the inset foreground
 * drawable and push new window insets into the layout.
 */
package com.google.android.material.internal;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.view.WindowInsetsCompat;

/**
 * App helper in ScrimInsetsFrameLayout's package: reads and writes the layout's inset rectangle and
 * foreground and forwards inset changes, which the layout keeps package-private.
 */
public final class ScrimInsetsAccess {

    private ScrimInsetsAccess() {
    }

    public static Rect getInsets(ScrimInsetsFrameLayout layout) {
        return layout.insets;
    }

    public static void setInsets(ScrimInsetsFrameLayout layout, Rect insets) {
        // Stores the caller's own Rect reference, so later edits to that object show up in the
        // layout; no redraw or layout is requested here.
        layout.insets = insets;
    }

    public static Drawable getForeground(ScrimInsetsFrameLayout layout) {
        return layout.insetForeground;
    }

    public static void onInsetsChanged(ScrimInsetsFrameLayout layout, WindowInsetsCompat insets) {
        layout.onInsetsChanged(insets);
    }
}
