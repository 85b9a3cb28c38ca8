/*
 * Placed in AppCompat's own package, so it can read a presenter's protected mMenu field from
 * outside its subclasses.
 */
package androidx.appcompat.view.menu;

/**
 * App helper in AppCompat's menu package: reads the menu a presenter was initialized with
 * (BaseMenuPresenter.mMenu, protected), for app.util5.TaggedHandler.
 */
public final class BaseMenuPresenterAccess {

    private BaseMenuPresenterAccess() {
    }

    public static MenuBuilder getMenu(BaseMenuPresenter presenter) {
        return presenter.mMenu;
    }
}
