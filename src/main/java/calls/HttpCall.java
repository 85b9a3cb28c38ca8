/*
 * Runs one HTTP request on a shared thread pool, using the client's timeouts, the request's method
 * and its routed URL, and reports the outcome to the callback on that pool thread. The body stream
 * and then the connection are closed after onResponse returns, so the callback must read the body
 * before it returns.
 */
package calls;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import requests.HttpClient;

/** One request, run off the main thread; the callback gets the status and the body stream. */
public final class HttpCall {

    /**
     * Shared by every call. A cached pool makes new threads as needed, so calls running at the
     * same time never wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** Receives the result on the background thread. */
    public interface Callback {
        void onResponse(HttpCall call, int code, InputStream body) throws IOException;

        void onFailure(HttpCall call, IOException error);
    }

    private final HttpClient client;
    private final HttpClient.Request request;

    public HttpCall(HttpClient client, HttpClient.Request request) {
        this.client = client;
        this.request = request;
    }

    public void enqueue(final Callback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(config.ApiConfig.route(request.url)).openConnection();
                connection.setRequestMethod(request.method);
                connection.setConnectTimeout(client.connectTimeoutMs);
                connection.setReadTimeout(client.readTimeoutMs);
                int code = connection.getResponseCode();
                // Codes of 400 and above read the error stream, which can be null when the server
                // sends no body; all other codes read the normal stream.
                InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                try {
                    // An IOException thrown by onResponse itself also reaches onFailure, after the
                    // body has been closed.
                    callback.onResponse(this, code, body);
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
            } catch (IOException e) {
                callback.onFailure(this, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
