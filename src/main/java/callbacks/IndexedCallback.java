/*
 * Counts the successful row inserts that a batch store reports one at a time, and logs a warning
 * for each failed one.
 */
package callbacks;

import android.util.Log;

/**
 * Told about each row saved by a batch store (user.AncillaryStore), by index. Kind 26: the
 * ancillaries of a signed-in user's group; the count saved is kept in {@link #saved}.
 */
public class IndexedCallback {

    public final int kind;
    public int saved;

    public IndexedCallback(int kind) {
        this.kind = kind;
    }

    /** The row at index was stored (rowId from the insert, -1 when it failed). */
    public void onSaved(int index, long rowId) {
        // Zero counts as stored and only a negative row id counts as a failure, so saved grows by
        // at most one per call.
        if (rowId >= 0) {
            saved++;
        } else {
            Log.w("IndexedCallback", "kind " + kind + ": row " + index + " not stored");
        }
    }
}
