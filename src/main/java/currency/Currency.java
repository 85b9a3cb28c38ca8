/*
 * A currency as a named list item, with its label built by toString.
 */
package currency;

import app.expense.NamedItem;

/** A currency: ISO code, long name, symbol and rate (id and name as a list item). */
public class Currency extends NamedItem {

    public String code;
    public String longName;
    public double rate;

    public Currency() {
    }

    public Currency(String code, String longName) {
        this.code = code;
        // name is also set to the code, so lists that show the item's name show the code.
        this.name = code;
        this.longName = longName;
    }

    /** "EUR - Euro", or the code alone without a long name. */
    @Override
    public String toString() {
        // Without a code the name is used, and without either the label is empty text.
        String label = code != null ? code : (name != null ? name : "");
        return longName == null || longName.isEmpty() ? label : label + " - " + longName;
    }
}
