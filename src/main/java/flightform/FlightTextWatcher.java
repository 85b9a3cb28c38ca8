/*
 * One watcher class serves the two flight-search inputs, chosen by kind, and only afterTextChanged
 * acts. For the airline field, the picked airline is a FlightItem in the IATA tag, kept only while
 * the text still equals its label. When nothing is picked, the watcher filters the airline list by
 * the text.
 */
package flightform;

import android.text.Editable;
import android.text.TextWatcher;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;

import flightlist.FlightAdapter;

import items.FlightItem;

/**
 * Flight search typing: 0 airline field (a typed text other than the picked airline drops it and
 * filters the airline list), 1 flight number. Both update the search state.
 */
public class FlightTextWatcher implements TextWatcher {

    public final SearchFlightFragment fragment;
    public final int kind;

    public FlightTextWatcher(SearchFlightFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.binding == null) {
            return;
        }
        if (kind == 0) {
            EditTextFrameLayout airlineET = (EditTextFrameLayout) fragment.binding.airlineET;
            Object picked = airlineET.getTag(R.id.IATA_KEY);
            String text = s.toString();
            // Example: with "Xair" picked, typing "Xai" differs from the label, so the pick is
            // dropped and the list filters on "Xai".
            if (picked instanceof FlightItem && !((FlightItem) picked).getLabel().equals(text)) {
                airlineET.setTag(R.id.IATA_KEY, null);
                picked = null;
            }
            if (picked == null && fragment.listManager != null && fragment.listManager.adapter != null) {
                ((FlightAdapter) fragment.listManager.adapter).filter(text);
                // The list shows only for non-blank text, so clearing the field hides it.
                fragment.listManager.show(!text.trim().isEmpty());
            }
        }
        // This runs for both kinds, even when there is no list manager.
        fragment.updateSearchState();
    }
}
