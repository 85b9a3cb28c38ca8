/*
 * Event handler that finishes the add-transport form when the awaited event arrives. It casts the
 * MultiCallback's target to AddTransportFragment, shows message 814 and closes the form, unless
 * the fragment is already gone.
 */
package actions;

import com.velbevik.view.travel.segment.transport.AddTransportFragment;

import app.ui.MultiCallback;
import dialogs.ErrorDialogs;
import fragments.FragmentUtils;

/**
 * What follows once an awaited result arrives. Kind 20: the trips were refreshed after a transport
 * was saved from a point of interest; the saved-transport notice (814) is shown and the form closes.
 */
public class ResultAction implements observers.EventObserver.Handler {

    private final MultiCallback callback;
    private final int kind;

    public ResultAction(MultiCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onEvent(Object value) {
        switch (kind) {
            case 20:
            // Kind 20 and every other kind take this same branch, so the target must always be an
            // AddTransportFragment or the cast throws.
            default: {
                AddTransportFragment fragment = (AddTransportFragment) callback.target;
                if (FragmentUtils.isGone(fragment)) {
                    return;
                }
                ErrorDialogs.show(814, fragment.getActivity());
                fragment.close();
                break;
            }
        }
    }
}
