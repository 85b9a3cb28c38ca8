/*
 * Keeps the full list of flight items and a filtered copy, and shows the filtered copy in a
 * RecyclerView as plain padded TextViews. setItems replaces the full list and then runs the
 * current filter again, so the typed text still applies after a reload. filter rebuilds the shown
 * list from every item through FlightItem.matches and redraws the whole list. A tap on a row hands
 * that row's item to the SelectionCallback given to the constructor.
 */
package flightlist;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import items.FlightItem;

import selection.SelectionCallback;

/** The airlines of the flight search, filtered by the typed text; a tap picks one. */
public class FlightAdapter extends RecyclerView.Adapter<FlightAdapter.Holder> {

    /**
     * The row's TextView is both the item view and the only view the holder keeps.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    private final SelectionCallback selectionCallback;
    /**
     * The adapter's own copy of the latest items; it is only replaced through setItems and never
     * handed out.
     */
    private final List<FlightItem> all = new ArrayList<>();
    /**
     * The items of all that pass the current filter, in the same order; this is the list the
     * adapter shows.
     */
    private final List<FlightItem> shown = new ArrayList<>();
    /**
     * Never null, because filter maps null to an empty string.
     */
    private String filter = "";

    public FlightAdapter(SelectionCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    public void setItems(List<FlightItem> items) {
        all.clear();
        // A null list leaves the adapter empty.
        if (items != null) {
            all.addAll(items);
        }
        filter(filter);
    }

    public void filter(String text) {
        filter = text == null ? "" : text;
        shown.clear();
        for (FlightItem item : all) {
            if (item.matches(filter)) {
                shown.add(item);
            }
        }
        // The whole data set is reported changed because any number of rows may have come or gone.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // 12 dp turned into pixels: at a density of 2.0 this gives 24 px; the cast drops any
        // fraction.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final FlightItem item = shown.get(position);
        holder.text.setText(item.getLabel());
        // The listener is set again on every bind because holders are reused for other rows; it
        // captures the bound item, not the position.
        holder.text.setOnClickListener(v -> selectionCallback.onItemSelected(item));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
