package menu;

import androidx.appcompat.view.menu.MenuBuilder;

/** A menu's callback: item selections and mode changes (AppCompat's MenuBuilder.Callback). */
public interface MenuCallback extends MenuBuilder.Callback {
}
