package androidx.appcompat.widget;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The app's registry of capture sessions (app code kept under this package name by the first
 * commit; not an AppCompat class): {@link #f} the sessions being created, {@link #c} the lock.
 */
public class z_2 {

    public final Object c = new Object();
    /** Sessions being created. */
    public final LinkedHashSet<Object> f = new LinkedHashSet<>();
    /** Sessions open. */
    public final LinkedHashSet<Object> e = new LinkedHashSet<>();

    /** All sessions in order: open ones first, then those being created (an ArrayList). */
    @SuppressWarnings("rawtypes")
    public List g() {
        synchronized (c) {
            ArrayList<Object> all = new ArrayList<>(e);
            all.addAll(f);
            return all;
        }
    }
}
