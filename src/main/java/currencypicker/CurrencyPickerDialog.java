/*
 * Shows a list dialog of every currency the Java runtime knows, labelled by code and localised
 * name and sorted by code. A tap hands the matching Currency to the parent fragment when it
 * implements CurrencyListener; otherwise the pick is dropped.
 */
package currencypicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import currency.Currency;

/** Lists the world's currencies; the picked one goes to the parent fragment (a CurrencyListener). */
public class CurrencyPickerDialog extends DialogFragment {

    public static final String TAG = "currency_picker";

    public static void show(Fragment host) {
        // Showing after state is saved would throw, and a second dialog under the same tag would
        // stack on the first, so both cases return quietly.
        if (host == null || !host.isAdded() || host.getChildFragmentManager().isStateSaved()
                || host.getChildFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        new CurrencyPickerDialog().show(host.getChildFragmentManager(), TAG);
    }

    static List<Currency> currencies(Locale locale) {
        List<Currency> list = new ArrayList<>();
        for (java.util.Currency c : java.util.Currency.getAvailableCurrencies()) {
            list.add(new Currency(c.getCurrencyCode(), c.getDisplayName(locale)));
        }
        // Sorting by code gives the same order whatever the locale's display names are.
        Collections.sort(list, (a, b) -> a.code.compareTo(b.code));
        return list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Currency> list = currencies(Locale.getDefault());
        CharSequence[] labels = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // labels[i] matches list.get(i), so the tapped index "which" picks the same Currency.
            labels[i] = list.get(i).toString();
        }
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Home_currency)
                .setItems(labels, (d, which) -> {
                    if (getParentFragment() instanceof CurrencyListener) {
                        ((CurrencyListener) getParentFragment()).onCurrencySelected(list.get(which));
                    }
                })
                .create();
    }
}
