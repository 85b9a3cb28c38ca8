/*
 * Holds two texts in final fields, set once by the constructor.
 */
package pairs;

/** Two texts, such as the start and end labels of a date range. */
public class ValuePair {

    public final String first;
    public final String second;

    public ValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
