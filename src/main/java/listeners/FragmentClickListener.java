/*
 * Turns an item click into a dialog shown through a fragment manager. Only KIND_TRAVELER opens
 * one; any other kind ignores the click.
 */
package listeners;

import androidx.fragment.app.FragmentManager;

import dialogs.TravelerDetailDialog;

/** Row clicks that open a dialog in the given fragment manager; kind 9 = a traveller's details. */
public class FragmentClickListener {

    public static final int KIND_TRAVELER = 9;

    private final FragmentManager fragmentManager;
    private final int kind;

    public FragmentClickListener(FragmentManager fragmentManager, int kind) {
        this.fragmentManager = fragmentManager;
        this.kind = kind;
    }

    /** Called with the clicked item. */
    public void onItemClick(Object item) {
        // A missing, destroyed or state-saved manager drops the click, because a dialog could not
        // be committed then.
        if (fragmentManager == null || fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
            return;
        }
        if (kind == KIND_TRAVELER) {
            TravelerDetailDialog.show(item, fragmentManager);
        }
    }
}
