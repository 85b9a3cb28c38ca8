/*
 * A runnable whose action is chosen by kind; only kind 7 does anything, and every other kind
 * returns at once.
 */
package app.holder;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import menu.PopupMenuEntry;
import menu.SubmenuPopup;

/**
 * Work posted by a Delegate for a menu item. kind 7 (item hovered in a SubmenuPopup): closes the
 * menus opened after the hovered one, then opens the item's submenu when it has one.
 */
public class QuadRunnable implements Runnable {

    private final Delegate delegate;
    private final PopupMenuEntry next;
    private final MenuItem item;
    private final MenuBuilder menu;
    private final int kind;

    public QuadRunnable(Delegate delegate, PopupMenuEntry next, MenuItem item, MenuBuilder menu, int kind) {
        this.delegate = delegate;
        this.next = next;
        this.item = item;
        this.menu = menu;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                // delegate.target is cast without a check, so kind 7 requires a SubmenuPopup
                // there.
                SubmenuPopup popup = (SubmenuPopup) delegate.target;
                if (next != null) {
                    // The flag is raised only around this close, so just this close sees
                    // shouldCloseImmediately set; resetting it right after keeps later closes
                    // unaffected.
                    popup.shouldCloseImmediately = true;
                    next.menu.close(false);
                    popup.shouldCloseImmediately = false;
                }
                // A disabled item, or one without a submenu, only closes the later menus.
                if (item.isEnabled() && item.hasSubMenu()) {
                    // 4: keep this menu open while the submenu opens
                    menu.performItemAction(item, 4);
                }
                break;
            }
            default:
                break;
        }
    }
}
