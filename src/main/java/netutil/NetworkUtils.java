package netutil;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import config.ApiConfig;
import fetch.FetchResult;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** okhttp clients of the app; every client made here can have its calls cancelled at once. */
public final class NetworkUtils {

    private static final OkHttpClient BASE = new OkHttpClient();
    private static final Set<OkHttpClient> CLIENTS = Collections.newSetFromMap(new WeakHashMap<>());

    private NetworkUtils() {
    }

    /** A client with the connect and read timeouts (ms), sharing the app's connection pool. */
    public static OkHttpClient createClient(long connectTimeoutMs, long readTimeoutMs) {
        OkHttpClient client = BASE.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        synchronized (CLIENTS) {
            CLIENTS.add(client);
        }
        return client;
    }

    /** Cancels the queued and running calls of every client made here. */
    public static void cancelPendingCalls() {
        BASE.dispatcher().cancelAll();
        synchronized (CLIENTS) {
            for (OkHttpClient client : CLIENTS) {
                client.dispatcher().cancelAll();
            }
        }
    }

    /**
     * GETs the URL (literal hosts routed by ApiConfig.route) with the timeouts (ms), optionally
     * with an Authorization header. The result has the status, the body text, and success for 2xx;
     * a transport failure gives code -1 and the error.
     */
    public static FetchResult fetch(String url, int connectTimeoutMs, String authorization, boolean followRedirects,
                                    int readTimeoutMs) {
        OkHttpClient client = createClient(connectTimeoutMs, readTimeoutMs).newBuilder()
                .followRedirects(followRedirects)
                .build();
        Request.Builder request = new Request.Builder().url(ApiConfig.route(url)).get();
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            FetchResult result = new FetchResult(response.code(), response.isSuccessful());
            ResponseBody body = response.body();
            result.body = body != null ? body.string() : "";
            return result;
        } catch (IOException | RuntimeException e) {
            FetchResult result = new FetchResult(-1, false);
            result.error = e;
            return result;
        }
    }
}
