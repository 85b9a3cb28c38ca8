package androidx.recyclerview.widget;

import lists.ListManager;

/**
 * Watches a list's data (app code kept under this package name by the first commit; kind 1: the
 * list shows only while it has items).
 */
public class b2_2 extends RecyclerView.AdapterDataObserver {

    public final ListManager listManager;
    public final int kind;

    public b2_2(ListManager listManager, int kind) {
        this.listManager = listManager;
        this.kind = kind;
    }

    @Override
    public void onChanged() {
        listManager.updateVisibility();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        listManager.updateVisibility();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        listManager.updateVisibility();
    }
}
