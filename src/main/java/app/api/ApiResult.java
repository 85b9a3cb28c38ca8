/*
 * Immutable server reply that pairs the status code with the body text.
 */
package app.api;

/** Answer of the app's server to a request: status code and body text. */
public class ApiResult {

    public final int code;
    public final String body;

    public ApiResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccessful() {
        // Any 2xx code counts: 200 and 204 succeed, while 199 and 300 do not.
        return code >= 200 && code < 300;
    }
}
