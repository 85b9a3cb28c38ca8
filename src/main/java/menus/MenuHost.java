package menus;

/** A screen that owns a menu and handles its items. */
public interface MenuHost {
}
