/*
 * Owns a list view and the adapter the factory builds for it. The list is visible only when it is
 * enabled, the last show call asked for it, and it has at least one item. The enabled flag is read
 * only inside updateVisibility, so callers must call show or updateVisibility after changing it.
 * release detaches the adapter and drops both references; updateVisibility then does nothing.
 */
package lists;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import adapters.AdapterFactory;

/**
 * A list view with its adapter (made by the factory for the item class). The list is shown only
 * while it is enabled, asked to show, and has items.
 */
public class ListManager {

    public boolean enabled;
    public RecyclerView.Adapter<?> adapter;
    public RecyclerView recyclerView;
    public final Class<?> itemClass;
    private boolean wanted;

    public ListManager(AdapterFactory factory, RecyclerView recyclerView, Class<?> itemClass, FragmentActivity activity) {
        this.itemClass = itemClass;
        this.recyclerView = recyclerView;
        this.adapter = factory.create();
        recyclerView.setAdapter(adapter);
    }

    /** Shows or hides the list (it stays hidden without items). */
    public void show(boolean show) {
        wanted = show;
        updateVisibility();
    }

    public void updateVisibility() {
        if (recyclerView != null) {
            recyclerView.setVisibility(enabled && wanted && adapter != null && adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void release() {
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        adapter = null;
    }
}
