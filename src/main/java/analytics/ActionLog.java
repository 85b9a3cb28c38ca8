/*
 * Collects one user action's analytics parameters in a Bundle. Every instance adds itself to a
 * static queue when it is built. drainPending hands over the queued logs and empties the queue, so
 * each log is returned once.
 */
package analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * One user action to report: its parameters ("action", "method", "response_code", ...). A new log
 * is queued at once and sent by common.AnalyticsTracker.flush(Context) under its "action" name.
 */
public class ActionLog {

    /**
     * All access synchronizes on this list, so construction and draining on different threads
     * never interleave.
     */
    private static final List<ActionLog> PENDING = new ArrayList<>();

    public final Bundle params = new Bundle();

    public ActionLog() {
        synchronized (PENDING) {
            PENDING.add(this);
        }
    }

    public void putString(String key, String value) {
        params.putString(key, value);
    }

    /**
     * The value comes before the key here, unlike in putString.
     */
    public void putInt(int value, String key) {
        params.putInt(key, value);
    }

    /** The queued logs, removed from the queue. */
    public static List<ActionLog> drainPending() {
        synchronized (PENDING) {
            List<ActionLog> logs = new ArrayList<>(PENDING);
            PENDING.clear();
            return logs;
        }
    }
}
