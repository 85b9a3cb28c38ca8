/*
 * An immutable success-or-failure result in which a non-null error alone marks failure.
 */
package result;

/** The outcome of a load: its value on success, else the error. */
public class FlagHolder {

    public final Object value;
    public final Object error;

    private FlagHolder(Object value, Object error) {
        this.value = value;
        this.error = error;
    }

    public static FlagHolder success(Object value) {
        return new FlagHolder(value, null);
    }

    public static FlagHolder failure(Exception error) {
        return new FlagHolder(null, error);
    }

    /**
     * A success may carry a null value; only the error decides the outcome.
     */
    public boolean isSuccess() {
        return error == null;
    }
}
