/*
 * Holds a selection callback and a kind, and builds a list adapter from them on request.
 */
package adapters;

import androidx.recyclerview.widget.RecyclerView;

import flightlist.FlightAdapter;

import selection.SelectionCallback;

/** Makes a list's adapter; kind 13 is the airline list of the flight search. */
public class AdapterFactory {

    public final SelectionCallback selectionCallback;
    public final int kind;

    public AdapterFactory(SelectionCallback selectionCallback, int kind) {
        this.selectionCallback = selectionCallback;
        this.kind = kind;
    }

    /**
     * Each call returns a new FlightAdapter wired to the selection callback, whatever the kind.
     */
    public RecyclerView.Adapter<?> create() {
        return new FlightAdapter(selectionCallback);
    }
}
