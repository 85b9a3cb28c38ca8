/*
 * Turns clicks on the add-accommodation form into calls on its AddAccommodationFragment. The int
 * given at construction picks the action, so one class serves several controls, and all the state
 * it touches lives in the fragment's fields.
 */
package accommodation;

import android.view.View;

import com.acis.guides.R;
import com.velbevik.view.travel.segment.accommodation.AddAccommodationFragment;

import places.PlaceSearchDialog;

/**
 * One listener for three controls: type 0 runs closeForm, 1 opens the place search for the
 * city field, and any other value clears the city and the detail fields.
 */
public final class AccommodationClickListener implements View.OnClickListener {
    public final int type;
    public final AddAccommodationFragment fragment;

    public AccommodationClickListener(AddAccommodationFragment addAccommodationFragment, int type) {
        this.type = type;
        this.fragment = addAccommodationFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.fragment.closeForm();
                return;
            case 1:
                AddAccommodationFragment addAccommodationFragment = this.fragment;
                // Opens the place search with the city field's current text and hint. It passes
                // request code 1437 and the fragment itself as the last argument.
                PlaceSearchDialog.show(1437, addAccommodationFragment.depCityET.getText().toString(), addAccommodationFragment.depCityET.getHint(), addAccommodationFragment);
                return;
            default:
                AddAccommodationFragment addAccommodationFragment2 = this.fragment;
                // Drops both the plain tag and the R.string.place_city tag of the city field. The
                // city text itself is left as it is, while the five detail fields below are
                // emptied.
                addAccommodationFragment2.depCityET.setTag(null);
                addAccommodationFragment2.depCityET.setTag(R.string.place_city, null);
                addAccommodationFragment2.addressET.clear();
                addAccommodationFragment2.phoneET.clear();
                addAccommodationFragment2.reservationET.clear();
                addAccommodationFragment2.typeOfRoomET.clear();
                addAccommodationFragment2.commentET.clear();
                // Runs last so that validation sees the fields already cleared.
                addAccommodationFragment2.updateValidationState();
                return;
        }
    }
}
