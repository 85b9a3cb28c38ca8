package menuclick;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import menu.MenuCallback;
import menuitems.MenuEntry;

/**
 * Click on a slot of the voyage menu bar (kind 2). A slot tagged with a MenuEntry reports that
 * entry to the callback as a selected menu item (id = its index in the list, intent = its link);
 * the "More" slot (tagged with an Integer) opens a popup of the entries that did not fit, and the
 * one picked is reported the same way.
 */
public class MenuItemClickListener implements View.OnClickListener {

    public final MenuCallback callback;
    public final int slotCount;
    public final ArrayList list;
    public final int kind;

    public MenuItemClickListener(MenuCallback callback, int slotCount, ArrayList list, int kind) {
        this.callback = callback;
        this.slotCount = slotCount;
        this.list = list;
        this.kind = kind;
    }

    private static void addEntry(MenuBuilder menu, int index, MenuEntry entry, String language) {
        MenuItem item = menu.add(0, index, index, entry.getTitle(language));
        if (entry.link != null && !entry.link.isEmpty()) {
            item.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.link)));
        }
    }

    @Override
    public void onClick(View view) {
        if (callback == null) {
            return;
        }
        String language = view.getResources().getConfiguration().getLocales().get(0).getLanguage();
        Object tag = view.getTag();
        if (tag instanceof MenuEntry) {
            MenuBuilder menu = new MenuBuilder(view.getContext());
            int index = list.indexOf(tag);
            addEntry(menu, index, (MenuEntry) tag, language);
            callback.onMenuItemSelected(menu, menu.findItem(index));
            return;
        }
        // "More": the entries from the last slot on
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuBuilder menu = (MenuBuilder) popup.getMenu();
        for (int i = Math.max(slotCount - 1, 0); i < list.size(); i++) {
            addEntry(menu, i, (MenuEntry) list.get(i), language);
        }
        // handled here: the popup does not start the item's intent as well
        popup.setOnMenuItemClickListener(item -> {
            callback.onMenuItemSelected(menu, item);
            return true;
        });
        popup.show();
    }
}
