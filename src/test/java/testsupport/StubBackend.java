package testsupport;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.StubServer;

/**
 * Starts the server from stubs/ once for the run, trusts its certificate, and points the app's host
 * settings at it.
 */
public final class StubBackend {
    private static StubServer server;

    private StubBackend() {
    }

    public static synchronized StubServer start() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
            String host = server.hostAndPort();
            System.setProperty("api.host", host);
            System.setProperty("api.routes", "backend.example=" + host + ",api.service.example=" + host
                    + ",api.flightstats.com=" + host + ",cdn.example=" + host);
            System.setProperty("s3.endpoint", "https://" + host);
        }
        return server;
    }
}
