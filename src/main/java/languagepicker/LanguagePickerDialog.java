/*
 * Shows a one-choice dialog of the supported language codes and passes the picked one as a Locale
 * to the parent fragment. show is the only entry point. It runs the dialog in the host's child
 * fragment manager, which is why the choice reaches the host through getParentFragment.
 */
package languagepicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

/**
 * Lists the languages the app is translated into (R.array.supported_language_codes), each in its
 * own language; the picked one goes to the parent fragment (a LocaleListener).
 */
public class LanguagePickerDialog extends DialogFragment {

    public static final String TAG = "language_picker";

    public static void show(Fragment host) {
        // Nothing opens in three cases: the host is not added, its state is already saved (a
        // commit then throws), or a picker with this tag is already showing. So repeated taps give
        // only one dialog.
        if (host == null || !host.isAdded() || host.getChildFragmentManager().isStateSaved()
                || host.getChildFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        new LanguagePickerDialog().show(host.getChildFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] codes = getResources().getStringArray(R.array.supported_language_codes);
        CharSequence[] labels = new CharSequence[codes.length];
        for (int i = 0; i < codes.length; i++) {
            Locale locale = new Locale(codes[i]);
            String name = locale.getDisplayLanguage(locale);
            // Each name is written in its own language and capitalised, so "fr" shows as
            // "Français". A code the platform has no name for shows as the code itself.
            labels[i] = name.isEmpty() ? codes[i] : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Language)
                .setItems(labels, (d, which) -> {
                    // If the parent is not a LocaleListener, the choice only closes the dialog.
                    if (getParentFragment() instanceof LocaleListener) {
                        ((LocaleListener) getParentFragment()).onLocaleSelected(new Locale(codes[which]));
                    }
                })
                .create();
    }
}
