/*
 * Shows a single-choice list of items. The items are stored as a serializable ArrayList in the
 * fragment's arguments, so the dialog can be rebuilt when it is recreated. Each label is the
 * item's String.valueOf. Tapping an entry reports its index and item to the host activity if the
 * activity implements Listener, and then closes the dialog.
 */
package pickers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lets the user pick one of a list of items (shown by their text); the pick goes to the host
 * activity when it is a {@link Listener}.
 */
public class ItemPickerDialog extends DialogFragment {

    public static final String TAG = "item_picker";
    static final String ARG_ITEMS = "items";
    static final String ARG_INDEX = "index";
    static final String ARG_CANCELABLE = "cancelable";

    /** Gets the picked item. */
    public interface Listener {
        void onItemPicked(int index, Object item);
    }

    /** Shows the items with the one at index selected; cancelable lets back close it without a pick. */
    public static void show(int index, ArrayList<?> items, boolean cancelable, FragmentManager fragmentManager) {
        // Nothing is shown for a null or empty list, or once the fragment manager has saved its
        // state, when showing would throw.
        if (items == null || items.isEmpty() || fragmentManager.isStateSaved()) {
            return;
        }
        ItemPickerDialog dialog = new ItemPickerDialog();
        Bundle args = new Bundle();
        // The list's elements must themselves be Serializable for the arguments to be saved.
        args.putSerializable(ARG_ITEMS, (Serializable) items);
        args.putInt(ARG_INDEX, index);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        dialog.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final ArrayList<?> items = (ArrayList<?>) args.getSerializable(ARG_ITEMS);
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Clamps the index to the range -1 to size-1, where -1 selects nothing. Example: index 7
        // with three items selects the last item, and index -5 selects none.
        int selected = Math.max(-1, Math.min(args.getInt(ARG_INDEX, -1), labels.length - 1));
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(labels, selected, (d, which) -> {
                    if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).onItemPicked(which, items.get(which));
                    }
                    // Closes even after state was saved, because a tap can arrive after that
                    // point.
                    dismissAllowingStateLoss();
                })
                .create();
    }
}
