package menu;

import androidx.appcompat.view.menu.MenuBuilder;

/** One menu shown by a SubmenuPopup (the top menu or an open submenu). */
public class PopupMenuEntry {

    public final MenuBuilder menu;

    public PopupMenuEntry(MenuBuilder menu) {
        this.menu = menu;
    }
}
