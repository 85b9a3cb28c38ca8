/*
 * An immutable parsed status line that can print itself back in wire form.
 */
package app.http;

import app.protocol.HttpProtocol;

/** An HTTP response status line: protocol, code and message. */
public final class ParsedStatusLine {

    public final HttpProtocol protocol;
    public final int code;
    public final String message;

    public ParsedStatusLine(HttpProtocol protocol, int code, String message) {
        this.protocol = protocol;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // Any protocol other than HTTP_1_0, null included, prints as HTTP/1.1; e.g. HTTP_1_0, 404,
        // "Not Found" gives "HTTP/1.0 404 Not Found".
        return (protocol == HttpProtocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1") + " " + code + " " + message;
    }
}
