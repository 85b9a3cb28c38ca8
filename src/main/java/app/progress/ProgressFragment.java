/*
 * A fragment with a progress view that can dismiss itself, either by popping the back stack or by
 * removing itself.
 */
package app.progress;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** A screen with a progress view shown while its task runs, closed when the task is done. */
public class ProgressFragment extends Fragment {

    /** The progress indicator, or null before the view exists. */
    public View progressView;

    /** Leaves the screen: pops it from the back stack, or removes it when it was not stacked. */
    public void close() {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        // After the state is saved, a pop or a commit throws IllegalStateException, so the close
        // is skipped instead.
        if (manager.isStateSaved()) {
            return;
        }
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            manager.beginTransaction().remove(this).commit();
        }
    }
}
