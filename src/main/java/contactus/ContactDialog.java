/*
 * Builds the contact dialog's view in code: a title, then the group's name and contact rows from
 * ContactRows, then fixed action rows and a close button, all inside a scroll view. A tap on a row
 * either opens a contact channel or hands an action code to ActionHandler through EventBus.
 */
package contactus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.actions.ActionHandler;
import dialogs.FragmentHelper;
import screens.SimpleViews;
import tasks.EventBus;

/** "Contact us": the agency's contacts, and an e-mail to support. */
public class ContactDialog extends FragmentHelper {

    public static void show(FragmentManager fragmentManager) {
        String tag = ContactDialog.class.toString();
        // Any instance left under the same tag is dismissed first, so repeated calls never stack
        // two dialogs.
        dismissByTag(fragmentManager, tag);
        ContactDialog dialog = new ContactDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Contact_us));
        String[] group = ContactRows.readGroupInfo(requireContext());
        if (group != null) {
            // group[0] is the group name and group[4] the raw contacts JSON, following the
            // five-field layout returned by readGroupInfo.
            if (!group[0].isEmpty()) {
                SimpleViews.text(column, group[0]);
            }
            ContactRows.addRows(column, ContactRows.parse(group[4]), requireActivity());
        }
        SimpleViews.row(column, getString(R.string.Email_support), v -> {
            EventBus.execute(new ActionHandler(1, requireActivity()));
            dismiss();
        });
        // Each pair is a label string and an action code. Only the e-mail row above also dismisses
        // the dialog.
        int[][] actions = {{R.string.Booking_page_chat, 13}, {R.string.Voyage_approvals, 17}, {R.string.Send_debug_info, 0}};
        for (int[] action : actions) {
            SimpleViews.row(column, getString(action[0]), v -> EventBus.execute(new ActionHandler(action[1], requireActivity())));
        }
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }
}
