/*
 * Shows the trip group read by ContactRows in a scrolling column: two text lines from the group
 * array, then its contact rows or a no-contact message, then a close button.
 */
package tripcontact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;

import java.util.List;

import contactus.ContactRows;
import screens.SimpleViews;

/** The contacts of the main trip's group. */
public class TripContactDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Trip_contacts));
        String[] group = ContactRows.readTripGroup(requireContext());
        // A missing group gives an empty contact list, so the no-contact message is shown;
        // otherwise index 1 holds the text that ContactRows.parse turns into contacts.
        List<ContactRows.Contact> contacts = group == null ? java.util.Collections.emptyList()
                : ContactRows.parse(group[1]);
        // Index 2 is shown before index 0, and each is skipped when null.
        if (group != null && group[2] != null) {
            SimpleViews.text(column, group[2]);
        }
        if (group != null && group[0] != null) {
            SimpleViews.text(column, group[0]);
        }
        if (contacts.isEmpty()) {
            SimpleViews.text(column, getString(R.string.No_contact_for_this_trip));
        } else {
            ContactRows.addRows(column, contacts, requireActivity());
        }
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }
}
