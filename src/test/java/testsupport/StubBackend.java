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
                    + ",api.flightstats.com=" + host + ",cdn.example=" + host + ",api.travelapp.example=" + host
                    + ",journal.agency.example=" + host);
            // Clients with their own TLS set-up (OkHttp) trust the server through the default trust store.
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("s3.endpoint", "https://" + host);
        }
        return server;
    }
}
