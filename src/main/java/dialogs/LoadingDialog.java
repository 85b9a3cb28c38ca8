/*
 * Builds a non-cancelable dialog in code: a horizontal row with a spinner and the text argument,
 * plus an optional button. The button's click is forwarded to DialogHelper's listener with this
 * dialog's id, tag and data.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A progress dialog: a spinner with the text of {@link DialogHelper#KEY_TEXT} and, when
 * {@link DialogHelper#KEY_BTN_POSITIVE} is set, one button that closes it (the click is reported
 * like {@link DialogHelper}'s). Shown under the tag "loading".
 */
public class LoadingDialog extends DialogHelper {

    /** Activity the dialog is shown on by app.loading.LoadingIndicator.show(LoadingDialog). */
    public androidx.fragment.app.FragmentActivity owner;

    public LoadingDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments give an empty bundle, which means no text and no button.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 24 dp to pixels, for example 48 at a density of 2.0; it pads the row and
        // separates the spinner from the text.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(requireContext()));
        TextView text = new TextView(requireContext());
        text.setPadding(padding, 0, 0, 0);
        text.setText(args.getString(KEY_TEXT));
        content.addView(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(content);
        String positive = args.getString(KEY_BTN_POSITIVE);
        // With no button label there is no button, so only code can close the dialog.
        if (positive != null) {
            builder.setPositiveButton(positive, (d, which) -> {
                // The listener is looked up at click time; if none is found, the click only closes
                // the dialog.
                ButtonListener listener = findListener();
                if (listener != null) {
                    listener.onPositiveBtnClick(getDialogId(), getTag(), getData());
                }
            });
        }
        // Back presses and outside taps do not close it.
        setCancelable(false);
        return builder.create();
    }
}
