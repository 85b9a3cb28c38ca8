/*
 * Handles a pick in the flight search screen's airline list. It writes the airline's label into
 * the airline field and tags the field with the picked FlightItem. It then hides the list, loads
 * the airline's logo in the background, refreshes the search state and moves focus to the flight
 * number field. It does nothing once the fragment is unavailable or has no binding.
 */
package selection;

import android.view.View;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;

import fragments.FragmentUtils;

import items.FlightItem;

/** Kind 11: an airline picked in the flight search list fills the airline field and hides the list. */
public class SelectionCallback {

    public final SearchFlightFragment fragment;
    public final int kind;

    public SelectionCallback(SearchFlightFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    public void onItemSelected(Object item) {
        // Checked first because a pick can arrive after the fragment's view is gone.
        if (FragmentUtils.isUnavailable(fragment) || fragment.binding == null) {
            return;
        }
        FlightItem airline = (FlightItem) item;
        EditTextFrameLayout airlineET = (EditTextFrameLayout) fragment.binding.airlineET;
        airlineET.setTextValue(airline.getLabel());
        // Set after the text, so the field's watcher keeps it.
        airlineET.setTag(R.id.IATA_KEY, airline);
        if (fragment.listManager != null) {
            fragment.listManager.show(false);
        }
        // its logo through the screen's imageLoader: shown, else (none on the server) the icon glyph
        app.util5.TaggedHandler logo = fragment.imageLoader;
        tasks.EventBus.executeInBackground(() -> {
            // The logo address is built from the airline's IATA code, and a null bitmap is treated
            // as no logo.
            android.graphics.Bitmap image = app.tripdetails.TripDetails.download("https://cdn.example/airlines/" + airline.iata + ".png");
            // The view changes are posted back to the main thread.
            tasks.EventBus.runOnMain(() -> {
                logo.setVisibilityValue(image == null ? View.GONE : View.VISIBLE);
                if (image == null) {
                    logo.notifyImageFailed();
                } else {
                    ((com.velbevik.view.component.ImageViewWithCallBack) logo.view).setImageBitmap(image);
                }
            });
        });
        // Runs after the field text and tag are set, and before focus moves on.
        fragment.updateSearchState();
        ((EditTextFrameLayout) fragment.binding.flightNumberET).getEditText().requestFocus();
    }
}
