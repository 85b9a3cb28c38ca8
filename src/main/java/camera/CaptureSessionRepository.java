/*
 * Keeps two insertion-ordered session sets under one public lock. Code that changes the sets must
 * hold the same lock, or the snapshot below can be inconsistent.
 */
package camera;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The app's registry of capture sessions: those being created and those open, under one lock. */
public class CaptureSessionRepository {

    public final Object lock = new Object();
    /** Sessions being created. */
    public final LinkedHashSet<Object> creatingSessions = new LinkedHashSet<>();
    /** Sessions open. */
    public final LinkedHashSet<Object> openSessions = new LinkedHashSet<>();

    /** All sessions in order: open ones first, then those being created (an ArrayList). */
    @SuppressWarnings("rawtypes")
    public List getSessionsInOrder() {
        synchronized (lock) {
            // The copy is made under the lock, so callers can iterate it while other threads
            // change the sets. A session held in both sets appears twice.
            ArrayList<Object> all = new ArrayList<>(openSessions);
            all.addAll(creatingSessions);
            return all;
        }
    }
}
