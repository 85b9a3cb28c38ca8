/*
 * Reads an OkHttp response body into a string and closes the body. A null response, a missing body
 * and a read failure all give an empty string.
 */
package responses;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** Reads HTTP response bodies. */
public final class ResponseReader {

    private ResponseReader() {
    }

    /** The body as text, "" when there is none or it cannot be read. The body is closed. */
    public static String readBody(Response response) {
        if (response == null) {
            return "";
        }
        // try-with-resources closes the body even when string() throws. A null body is allowed
        // because Java skips closing a null resource.
        try (ResponseBody body = response.body()) {
            return body == null ? "" : body.string();
        } catch (Exception e) {
            return "";
        }
    }
}
