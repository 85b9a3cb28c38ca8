/*
 * Mutable untyped pair; callers cast first and second when reading them.
 */
package app.holder;

/** Two values held together. */
public class PairHolder {

    public Object first;
    public Object second;

    public PairHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
