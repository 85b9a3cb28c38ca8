/*
 * Holds the kind of trip merge and the activity that asked for it, both fixed when the object is
 * made, for whatever reports the merge's result.
 */
package app.callback;

import androidx.fragment.app.FragmentActivity;

/** Where a trip merge reports: the kind of merge and the screen that asked for it. */
public class ResultCallback {

    public final int kind;
    public final FragmentActivity activity;

    public ResultCallback(int kind, FragmentActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
