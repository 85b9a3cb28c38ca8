/*
 * An immutable name/value header; the fields and getters return the same values, and nothing is
 * checked or normalised.
 */
package app.httpcache;

/** One HTTP header. */
public final class HeaderPair {

    public final String name;
    public final String value;

    public HeaderPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
