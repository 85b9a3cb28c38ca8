/*
 * Base adapter for LinearLayoutListView rows. It keeps its own list of the items, and subclasses
 * build each row's view. A single observer Runnable runs whenever the data changes, so the list
 * can rebuild.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Supplies the rows of a LinearLayoutListView. */
public abstract class LinearListAdapter {

    protected final List<Object> items = new ArrayList<>();
    private Runnable observer;

    /**
     * The given list is copied, so later changes to it are not seen until setItems is called.
     */
    protected LinearListAdapter(List<?> items) {
        this.items.addAll(items);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /** Builds the row view of one item. */
    public abstract View getView(int position, ViewGroup parent);

    /** Replaces the items and redraws the list. */
    public void setItems(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // With no observer set yet, a change is stored but nothing redraws.
        if (observer != null) {
            observer.run();
        }
    }

    public void setObserver(Runnable observer) {
        this.observer = observer;
    }
}
