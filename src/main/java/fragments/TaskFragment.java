/*
 * Closes the fragment and reaches the app database it works on. getVoyage goes through the
 * application context, so the database handle does not hold this fragment's activity. close tries
 * each way of leaving in a fixed order and stops at the first that applies: the parent dialog,
 * then the back stack, then the activity, then plain removal.
 */
package fragments;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.util5.SqlDatabase;

/** A form screen: reads the trip data through the app database and can close itself. */
public abstract class TaskFragment extends Fragment {

    /** The app database holding the trips (the voyage data this screen works on). */
    public SqlDatabase getVoyage() {
        return SqlDatabase.getInstance(requireContext().getApplicationContext());
    }

    /**
     * Closes the screen: dismisses the dialog holding it, else pops it from the back stack, else
     * finishes the activity it fills, else removes it.
     */
    public void close() {
        // A detached fragment has no parent fragment manager, and getParentFragmentManager would
        // throw, so closing it does nothing.
        if (!isAdded()) {
            return;
        }
        Fragment parent = getParentFragment();
        // When the fragment sits inside a dialog, dismissing the dialog closes both, and the
        // fragment's own manager is left alone.
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismissAllowingStateLoss();
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return;
        }
        FragmentActivity activity = getActivity();
        // The activity is finished only when this fragment is the manager's only fragment; with
        // two fragments it falls through, and only this one is removed.
        if (activity != null && manager.getFragments().size() == 1) {
            activity.finish();
            return;
        }
        // The allowing-state-loss commit lets close run even after the activity has saved its
        // state, where a plain commit would throw.
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
