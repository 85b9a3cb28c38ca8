/*
 * Gives app code Toolbar and ActionMenuPresenter state that AppCompat hides. Sharing the package
 * reaches package-private fields directly, and reflection reads the private menu callback.
 */
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuHostHelper;

import java.lang.reflect.Field;

/**
 * App helper in AppCompat's widget package: reaches the toolbar and action-menu state that
 * AppCompat keeps package-private or private, for the menu callbacks in app.util5.TaggedHandler.
 */
public final class AppCompatMenuAccess {

    private AppCompatMenuAccess() {
    }

    /** The toolbar's menu-provider host (package-private Toolbar.mMenuHostHelper). */
    public static MenuHostHelper getMenuHostHelper(Toolbar toolbar) {
        // Read directly because this class shares Toolbar's package.
        return toolbar.mMenuHostHelper;
    }

    /**
     * The menu callback set with Toolbar.setMenuCallbacks (private Toolbar.mMenuBuilderCallback,
     * which has no getter), or null when none was set.
     */
    public static MenuBuilder.Callback getMenuBuilderCallback(Toolbar toolbar) {
        try {
            // The field is private, so it is looked up by name; a missing field surfaces as an
            // IllegalStateException, not as a null callback.
            Field field = Toolbar.class.getDeclaredField("mMenuBuilderCallback");
            field.setAccessible(true);
            // Null comes back as is when no callback was ever set.
            return (MenuBuilder.Callback) field.get(toolbar);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException("Toolbar menu callback not readable", e);
        }
    }

    /**
     * Records which submenu the action-menu presenter opened (package-private mOpenSubMenuId;
     * the presenter class itself is package-private, so it is passed as its public base).
     */
    public static void setOpenSubMenuId(androidx.appcompat.view.menu.BaseMenuPresenter presenter, int itemId) {
        ((ActionMenuPresenter) presenter).mOpenSubMenuId = itemId;
    }
}
