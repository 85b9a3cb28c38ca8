/*
 * Holds a list screen's items in one public field, set once at construction.
 */
package state;

import java.util.List;

/** What a list screen shows: its items. */
public class ListState {
    public final List items;

    public ListState(List items) {
        this.items = items;
    }
}
