/*
 * Ties a Toolbar to a window callback for a screen's action bar. The constructor wraps the
 * toolbar, wraps the callback in a WindowCallbackWrapper, and registers a MultiCallback built on
 * this bar as the toolbar's menu callback.
 */
package appbar;

import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.appcompat.widget.Toolbar;

import app.ui.MultiCallback;

/**
 * The action bar of a screen that uses a Toolbar: the toolbar (through {@link #decorToolbar}) and
 * the window callback its menu events go to. The toolbar's menu reports mode changes to a
 * MultiCallback that opens or closes the window's panel accordingly.
 */
public class ToolbarActionBar {

    /** The toolbar the bar draws into. */
    public static class DecorToolbar {
        public final Toolbar toolbar;

        public DecorToolbar(Toolbar toolbar) {
            this.toolbar = toolbar;
        }
    }

    public final DecorToolbar decorToolbar;
    public final WindowCallbackWrapper windowCallback;

    public ToolbarActionBar(Toolbar toolbar, Window.Callback callback) {
        this.decorToolbar = new DecorToolbar(toolbar);
        this.windowCallback = new WindowCallbackWrapper(callback);
        // Only the menu-builder callback is set; the presenter callback is left null.
        toolbar.setMenuCallbacks(null, new MultiCallback(this, 0));
    }
}
