/*
 * An immutable record of one network reply, filled in a single constructor call; the headers list
 * is stored as given, not copied.
 */
package app.httpcache;

import java.util.List;

/** A network response: status, body, whether it was a 304, time taken and headers. */
public final class NetResponse {

    public final int statusCode;
    public final byte[] data;
    public final boolean notModified;
    /**
     * Time the request took, in milliseconds.
     */
    public final long networkTimeMs;
    /**
     * A list rather than a map, so repeated header names are all kept.
     */
    public final List<HeaderPair> headers;

    public NetResponse(int statusCode, byte[] data, boolean notModified, long networkTimeMs, List<HeaderPair> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
        this.headers = headers;
    }
}
