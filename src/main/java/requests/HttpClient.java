/*
 * Holds the connect and read time-outs of a download client and builds simple method-and-URL
 * request values. A RequestBuilder starts with GET and takes a URL. build checks that a URL was
 * given before it creates the Request. The builder does not use the time-outs.
 */
package requests;

/** Settings of the download client (time-outs) and the builder of its requests. */
public final class HttpClient {

    public final int connectTimeoutMs;
    public final int readTimeoutMs;

    public HttpClient(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * Each call returns a fresh builder, so builders are never shared between callers.
     */
    public static RequestBuilder newRequestBuilder() {
        return new RequestBuilder();
    }

    /** A request: method and URL. */
    public static final class Request {
        public final String method;
        public final String url;

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }
    }

    public static final class RequestBuilder {
        private String method = "GET";
        private String url;

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder get() {
            this.method = "GET";
            return this;
        }

        public Request build() {
            // A builder without a URL throws here instead of producing a Request with a null URL;
            // the URL is not otherwise validated.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new Request(method, url);
        }
    }
}
