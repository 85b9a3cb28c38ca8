/*
 * A mutable result whose code and success are set by the constructor, while body or error are
 * filled in afterwards.
 */
package fetch;

/** Result of a plain GET: HTTP status (or an error code), success, the body text or the error. */
public class FetchResult {

    public int code;
    public boolean success;
    public String body;
    public Throwable error;

    public FetchResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }
}
