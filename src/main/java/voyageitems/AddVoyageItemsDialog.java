/*
 * A full-screen dialog that builds its view in code. The view holds a title, one button per item
 * kind, a close button and, last, an empty FrameLayout with the id R.id.voyageItemsContainer. The
 * accommodation button opens AddAccommodationDialog on the parent fragment manager and closes this
 * dialog. The flight, activity and transport buttons instead swap a form into the container
 * through the child fragment manager, so the buttons stay visible above the form.
 */
package voyageitems;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;
import com.velbevik.view.travel.segment.item.AddTripItemFragment;
import com.velbevik.view.travel.segment.transport.AddTransportFragment;

import accommodation.AddAccommodationDialog;
import dialogs.FragmentHelper;
import screens.SimpleViews;

/** Adds items to the trip: an accommodation (AddAccommodationDialog), a flight (flight search), an activity or a transport. */
public class AddVoyageItemsDialog extends FragmentHelper {

    public static void show(FragmentManager fragmentManager) {
        showFullScreen(new AddVoyageItemsDialog(), fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Add_to_my_trip));
        SimpleViews.button(column, getString(R.string.Add_accommodation), v -> {
            // -1: a new accommodation, not the edit of an existing place
            AddAccommodationDialog.show(-1, getParentFragmentManager());
            // The accommodation dialog is shown on the parent manager, so closing this dialog does
            // not close it.
            dismiss();
        });
        SimpleViews.button(column, getString(R.string.Add_flight), v -> showFlightSearch());
        SimpleViews.button(column, getString(R.string.Add_activity), v -> showForm(new AddTripItemFragment()));
        // The array is read once per view creation. The tapped label itself becomes the form's
        // ARG_TYPE, so these strings are exactly what AddTransportFragment receives.
        String[] transportTypes = getResources().getStringArray(R.array.transport_types);
        // the transport form of the kind chosen (its TRANSPORT_TYPE)
        SimpleViews.button(column, getString(R.string.Add_transport), v -> new MaterialAlertDialogBuilder(requireContext())
                .setItems(transportTypes, (dialog, which) -> {
                    Fragment form = new AddTransportFragment();
                    // An empty Bundle is set first so requireArguments returns it and the type can
                    // be added before the form is shown.
                    form.setArguments(new Bundle());
                    // which is the index of the tapped row, so it always falls within
                    // transportTypes.
                    form.requireArguments().putString(AddTransportFragment.ARG_TYPE, transportTypes[which]);
                    showForm(form);
                }).show());
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        FrameLayout host = new FrameLayout(requireContext());
        // The container needs this id so the child transactions in showForm and showFlightSearch
        // can target it. It is added after the buttons, so forms appear below them.
        host.setId(R.id.voyageItemsContainer);
        // MATCH_PARENT height gives the container the rest of the column.
        column.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return column;
    }

    /** Shows a new item's form (an activity or a transport) below the buttons. */
    void showForm(Fragment form) {
        // replace removes whatever form was in the container, so at most one form shows at a time.
        // Activity and transport taps always build a new form.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.voyageItemsContainer, form)
                .commit();
    }

    /** Shows the flight search below the buttons. */
    void showFlightSearch() {
        // A tap while a flight search is already showing keeps that search instead of starting a
        // new one.
        if (getChildFragmentManager().findFragmentById(R.id.voyageItemsContainer) instanceof SearchFlightFragment) {
            return;
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.voyageItemsContainer, new SearchFlightFragment())
                .commit();
    }
}
