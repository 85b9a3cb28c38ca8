/*
 * Pairs a sticky-header list view with a kind number. Both are fixed at construction and read
 * directly.
 */
package listbinding;

import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

/** Binding of a list include (its root is the list). */
public final class RecyclerBinding {

    public final StickyListHeadersRecyclerGridView recyclerView;
    public final int kind;

    public RecyclerBinding(StickyListHeadersRecyclerGridView recyclerView, int kind) {
        this.recyclerView = recyclerView;
        this.kind = kind;
    }
}
