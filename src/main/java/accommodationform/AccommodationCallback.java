/*
 * Routes place callbacks into the add-accommodation form. The search side shows a long toast when
 * searching is unavailable. The places side stores each delivered state in the fragment's
 * placeLoader and re-runs its validation. Both sides check the fragment first, so a late callback
 * is dropped or only stored.
 */
package accommodationform;

import android.widget.Toast;

import com.acis.guides.R;
import com.velbevik.view.travel.segment.accommodation.AddAccommodationFragment;

import fragments.FragmentUtils;

import places.PlacesListener;
import places.PlacesState;

import search.PlacesSearch;

/**
 * The accommodation form's place callbacks: kind 0 hears from the place search (told when
 * searching is unavailable), kind 1 gets the session's loaded place, which the form's
 * validation requires.
 */
public class AccommodationCallback implements PlacesSearch.Listener, PlacesListener {

    public final AddAccommodationFragment fragment;
    public final int kind;

    public AccommodationCallback(AddAccommodationFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onSearchUnavailable() {
        if (FragmentUtils.isUnavailable(fragment)) {
            return;
        }
        Toast.makeText(fragment.requireContext(), R.string.Place_search_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPlacesState(PlacesState state) {
        fragment.placeLoader = state;
        // The state is stored even when the fragment is unavailable; validation runs only once the
        // form's views exist, which depCityET being set shows.
        if (!FragmentUtils.isUnavailable(fragment) && fragment.depCityET != null) {
            fragment.checkValidation();
        }
    }
}
