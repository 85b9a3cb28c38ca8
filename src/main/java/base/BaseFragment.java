/*
 * Gives screens an onEvent hook fed by the EventBus while the fragment is started. It also offers
 * a static close helper that picks the right way to remove a screen.
 */
package base;

import androidx.fragment.app.Fragment;

import events.ActionEvent;

import tasks.EventBus;

/** Base of screens that react to app events: while started, each posted ActionEvent goes to onEvent. */
public class BaseFragment extends Fragment {

    private final EventBus.Listener eventListener = event -> {
        // Posts that are not ActionEvents are ignored, and so are events reaching a fragment that
        // is no longer added.
        if (event instanceof ActionEvent && isAdded()) {
            onEvent((ActionEvent) event);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        EventBus.register(eventListener);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop mirrors the registration in onStart, so events only arrive while
        // the screen is started.
        EventBus.unregister(eventListener);
        super.onStop();
    }

    public void onEvent(ActionEvent event) {
    }

    /**
     * Closes a screen: dismisses the dialog hosting it, else pops it from the back stack, else
     * finishes its activity.
     */
    public static void close(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        Fragment parent = fragment.getParentFragment();
        if (parent instanceof androidx.fragment.app.DialogFragment) {
            ((androidx.fragment.app.DialogFragment) parent).dismissAllowingStateLoss();
            return;
        }
        androidx.fragment.app.FragmentManager manager = fragment.getParentFragmentManager();
        // popBackStack throws IllegalStateException once state is saved, so in that case the
        // activity is finished instead; an empty back stack leads there too.
        if (manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
            manager.popBackStack();
            return;
        }
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }
}
