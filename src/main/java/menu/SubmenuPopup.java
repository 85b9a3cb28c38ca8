package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup showing a menu and its open submenus, one entry per menu in showing order. Hovering an
 * item schedules (on handler) the closing of deeper menus and the opening of its submenu.
 */
public class SubmenuPopup {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<PopupMenuEntry> showingMenus = new ArrayList<>();
    /** True while deeper menus are being closed by a hover, so they close without animation. */
    public boolean shouldCloseImmediately;
}
