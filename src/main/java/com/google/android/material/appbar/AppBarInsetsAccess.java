/*
 * Exists only to reach AppBarLayout's package-private inset handler from outside its package; the
 * single static method forwards the insets and returns whatever that handler returns.
 */
package com.google.android.material.appbar;

import androidx.core.view.WindowInsetsCompat;

/**
 * App helper in the app bar's package: hands window insets to AppBarLayout's own
 * (package-private) handler, which keeps them when the bar fits system windows, updates whether
 * the status-bar foreground is drawn and requests a layout when they changed.
 */
public final class AppBarInsetsAccess {

    private AppBarInsetsAccess() {
    }

    public static WindowInsetsCompat onWindowInsetChanged(AppBarLayout appBar, WindowInsetsCompat insets) {
        return appBar.onWindowInsetChanged(insets);
    }
}
