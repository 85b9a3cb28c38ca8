/*
 * Read-only list that copies its source when made.
 */
package immutable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A list that cannot be changed after it is made. */
public final class ImmutableSequence extends AbstractList<Object> {

    private final List<Object> items;

    public ImmutableSequence(Collection<?> items) {
        // Copies, so later changes to the source collection do not show here.
        this.items = new ArrayList<>(items);
    }

    public static ImmutableSequence of(Object... items) {
        // Null elements are kept.
        return new ImmutableSequence(Arrays.asList(items));
    }

    /**
     * Only get and size are overridden, so AbstractList's add, set and remove throw
     * UnsupportedOperationException.
     */
    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
