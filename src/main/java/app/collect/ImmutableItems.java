/*
 * Holds one shared empty list; adding to it throws UnsupportedOperationException.
 */
package app.collect;

import java.util.Collections;
import java.util.List;

/** An unmodifiable list of items. */
public final class ImmutableItems {

    public static final List<Object> EMPTY = Collections.emptyList();

    private ImmutableItems() {
    }
}
