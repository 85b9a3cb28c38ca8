/*
 * Builds the exception used when a container holds more elements than expected, naming the
 * leftovers in its message.
 */
package com.velbevik.dao.model.container.travel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Errors about container contents. */
public final class ContainerErrors {

    private ContainerErrors() {
    }

    /** The error for elements that should not be there: lists what the iterator still holds. */
    public static RuntimeException fromIterator(Iterator<?> iterator) {
        // Drains the iterator, so it is exhausted afterwards; an already empty iterator gives the
        // message "Unexpected elements: []".
        List<Object> remaining = new ArrayList<>();
        while (iterator.hasNext()) {
            remaining.add(iterator.next());
        }
        // The exception is returned, not thrown, so the caller writes throw fromIterator(it).
        return new IllegalStateException("Unexpected elements: " + remaining);
    }
}
