/*
 * Builds one plain text row per list item. Traveller JSON objects are named by their name fields
 * and other items by String.valueOf, and a click hands the row's item to the listener.
 */
package travelers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import adapters.LinearListAdapter;
import listeners.FragmentClickListener;

/** Rows of travellers: a traveller JSON object shows its name, any other item its text. */
public class TravelerAdapter extends LinearListAdapter {

    private final FragmentClickListener clickListener;
    private final int style;

    public TravelerAdapter(List<?> travelers, FragmentClickListener clickListener, int style) {
        super(travelers);
        this.clickListener = clickListener;
        this.style = style;
    }

    /** Display name of a traveller item. */
    public static String nameOf(Object item) {
        if (item instanceof JSONObject) {
            JSONObject traveler = (JSONObject) item;
            // e.g. first_name "A" and last_name "" give "A"; both missing give " ", which trims to
            // empty, so the "name" field is used instead.
            String name = (traveler.optString("first_name", "") + " " + traveler.optString("last_name", "")).trim();
            return name.isEmpty() ? traveler.optString("name", "") : name;
        }
        // A null item shows as "null".
        return String.valueOf(item);
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        Object item = getItem(position);
        TextView row = new TextView(parent.getContext());
        // Eight density-independent pixels in pixels, e.g. 16 at density 2.0; style 0 halves only
        // the top and bottom padding, giving 8 there.
        int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / (style == 0 ? 2 : 1), padding, padding / (style == 0 ? 2 : 1));
        row.setText(nameOf(item));
        // Without a listener the rows are not clickable.
        if (clickListener != null) {
            row.setOnClickListener(v -> clickListener.onItemClick(item));
        }
        return row;
    }
}
