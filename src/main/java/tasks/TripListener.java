/*
 * Receives places state for TripCreateFragment and stores each one in the fragment's helper,
 * replacing the previous value. kind is kept but not read here.
 */
package tasks;

import com.velbevik.view.travel.segment.TripCreateFragment;

import places.PlacesListener;
import places.PlacesState;

/** Kind 12: the trip screen keeps the place its places session loaded. */
public class TripListener implements PlacesListener {

    public final TripCreateFragment fragment;
    public final int kind;

    public TripListener(TripCreateFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onPlacesState(PlacesState state) {
        fragment.helper = state;
    }
}
