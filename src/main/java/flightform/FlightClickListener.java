/*
 * One click listener class serves several flight-search controls, chosen by kind. Each click first
 * checks that the fragment is usable and has its binding, then acts on the fragment's views, list
 * manager and image loader. The clearing branches end by calling updateSearchState so the search
 * reflects the new inputs.
 */
package flightform;

import android.view.View;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;

import base.BaseFragment;

import fragments.FragmentUtils;

/**
 * Flight search clicks: 0 back, 1 airline field (shows the airline list), 2 clears the airline,
 * 3 clears the flight number, 4 opens the date picker.
 */
public class FlightClickListener implements View.OnClickListener {

    public final SearchFlightFragment fragment;
    public final int kind;

    public FlightClickListener(SearchFlightFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the view is gone are dropped.
        if (FragmentUtils.isUnavailable(fragment) || fragment.binding == null) {
            return;
        }
        EditTextFrameLayout airlineET = (EditTextFrameLayout) fragment.binding.airlineET;
        switch (kind) {
            case 0:
                BaseFragment.close(fragment);
                return;
            case 1:
                if (fragment.listManager != null) {
                    fragment.listManager.show(true);
                }
                return;
            case 2:
                // Removing the IATA tag forgets the picked airline; FlightTextWatcher reads the
                // same tag to tell a picked airline from typed text.
                airlineET.setTag(R.id.IATA_KEY, null);
                airlineET.clear();
                // its logo goes, the icon glyph shows again
                fragment.imageLoader.setVisibilityValue(View.GONE);
                fragment.imageLoader.notifyImageFailed();
                if (fragment.listManager != null) {
                    fragment.listManager.show(false);
                }
                fragment.updateSearchState();
                return;
            case 3:
                ((EditTextFrameLayout) fragment.binding.flightNumberET).clear();
                fragment.updateSearchState();
                return;
            // Any kind other than 0 to 3 opens the date picker.
            default:
                fragment.showDatePicker();
        }
    }
}
