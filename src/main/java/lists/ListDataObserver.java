/*
 * Re-checks the list manager's visibility whenever the adapter reports a full change, an insertion
 * or a removal, so an emptied list hides and a filled one shows. Moves and item updates leave the
 * count unchanged, so they are not handled.
 */
package lists;

import androidx.recyclerview.widget.RecyclerView;

/** Watches a list's data (kind 1: the list shows only while it has items). */
public class ListDataObserver extends RecyclerView.AdapterDataObserver {

    public final ListManager listManager;
    public final int kind;

    public ListDataObserver(ListManager listManager, int kind) {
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
