/*
 * Shows a traveller in an alert. The argument is parsed as JSON; the title comes from
 * TravelerAdapter.nameOf, and the message lists each simple field as "key: value". Text that is
 * not JSON, or that fails while being read, becomes the title and leaves the message empty.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

import java.util.Iterator;

import travelers.TravelerAdapter;

/** A traveller's name and details. */
public class TravelerDetailDialog extends DialogFragment {

    private static final String KEY_TRAVELER = "traveler";

    public static void show(Object traveler, FragmentManager fragmentManager) {
        String tag = TravelerDetailDialog.class.toString();
        FragmentHelper.dismissByTag(fragmentManager, tag);
        TravelerDetailDialog dialog = new TravelerDetailDialog();
        Bundle args = new Bundle();
        // The traveller is passed as its string form, so a JSONObject travels as JSON text and
        // null arrives as "null".
        args.putString(KEY_TRAVELER, String.valueOf(traveler));
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = requireArguments().getString(KEY_TRAVELER, "");
        String title = text;
        StringBuilder details = new StringBuilder();
        try {
            JSONObject traveler = new JSONObject(text);
            title = TravelerAdapter.nameOf(traveler);
            Iterator<String> keys = traveler.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = traveler.opt(key);
                // Nulls, JSON nulls, nested objects and empty strings are skipped, while arrays
                // and numbers are listed by their string form.
                if (value != null && value != JSONObject.NULL && !(value instanceof JSONObject)
                        && value.toString().length() > 0) {
                    // Underscores become spaces, so a first_name value of X reads "first name: X".
                    details.append(key.replace('_', ' ')).append(": ").append(value).append('\n');
                }
            }
        } catch (Exception notJson) {
            // a plain text item is its own title
        }
        // trim removes the newline after the last field.
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(details.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
