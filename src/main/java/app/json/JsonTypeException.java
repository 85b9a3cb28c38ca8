/*
 * Unchecked, so throwing it needs no throws clause anywhere along the call path.
 */
package app.json;

/** A JSON type that can't be made. */
public class JsonTypeException extends RuntimeException {

    public JsonTypeException(String message) {
        super(message);
    }
}
