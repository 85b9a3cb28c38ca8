/*
 * A dialog showing one message with an OK button. show puts the text and the html flag into the
 * arguments, and onCreateDialog reads them back, rendering HTML in legacy mode when the flag is
 * set.
 */
package flightform;

import android.app.Dialog;
import android.os.Bundle;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** A text dialog of the flight screens (HTML text when asked). */
public class FlightDialogs extends DialogFragment {

    public static final String TAG = "flight_text";

    public static void show(String text, boolean html, FragmentManager fragmentManager) {
        // Nothing is shown when there is no manager or its state is already saved, because showing
        // the dialog then would throw.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        FlightDialogs dialog = new FlightDialogs();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putBoolean("html", html);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A missing text shows an empty message instead of failing.
        String text = args.getString("text", "");
        return new MaterialAlertDialogBuilder(requireContext())
                .setMessage(args.getBoolean("html") ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) : text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
