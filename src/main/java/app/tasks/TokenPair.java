/*
 * An immutable key and value pair; the constructor accepts only a String key and an Integer value.
 */
package app.tasks;

/** Two values carried together from a background step to its result step. */
public final class TokenPair {

    public final Object key;
    public final Object value;

    public TokenPair(String key, Integer value) {
        this.key = key;
        this.value = value;
    }
}
