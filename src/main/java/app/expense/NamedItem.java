/*
 * Mutable id-and-name pair used for server list items, with an optional translated display name
 * and symbol.
 */
package app.expense;

/** A named item of the server's lists (expense type, payment mode, currency). */
public class NamedItem {

    public int id;
    public String name;
    /** The name in the app's language (falls back to name). */
    public String displayName;
    /** The item's symbol (payment modes, currencies). */
    public String symbol;

    public NamedItem() {
    }

    public NamedItem(int id) {
        this.id = id;
    }

    public NamedItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        // Picker labels come from here. A display name wins, then name, then the empty string; for
        // example, id 3 with name "Cash" and no display name shows "Cash".
        return displayName != null ? displayName : (name == null ? "" : name);
    }
}
