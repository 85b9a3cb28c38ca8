package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.acis.guides.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import javax.net.ssl.HttpsURLConnection;

import app.common.AuthHelper;
import stubs.server.Store;
import stubs.server.StubServer;

/**
 * Starts the server from stubs/ once for the run, gives it the app's payload keys, trusts its
 * certificate, and points the app's host settings at it.
 */
public final class StubBackend {
    private static StubServer server;

    private StubBackend() {
    }

    public static synchronized StubServer start() throws Exception {
        Db.settle();
        if (server == null) {
            server = StubServer.start(0);
            // the keys of the payload encoding (X-mTrip-Dict, the itinerary upload), as the app builds them
            Context app = RuntimeEnvironment.getApplication();
            server.addKey(app.getString(R.string.GNVBOAKREWQGTEQO_sk), app.getString(R.string.GNVBOAKREWQGTEQO_em),
                    app.getString(R.string.GNVBOAKREWQGTEQO_ss));
            server.addKey(app.getString(R.string.WYRJSFGHAERYHTHA_sk), app.getString(R.string.WYRJSFGHAERYHTHA_em),
                    app.getString(R.string.WYRJSFGHAERYHTHA_ss));
        }
        // Set on each call: the JVM-wide settings are shared with the other Robolectric sandboxes
        // (another @Config), whose StubBackend copy runs a server of its own.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        String host = server.hostAndPort();
        System.setProperty("api.host", host);
        System.setProperty("api.routes", "backend.example=" + host + ",api.service.example=" + host
                + ",api.flightstats.com=" + host + ",cdn.example=" + host + ",api.travelapp.example=" + host
                + ",journal.agency.example=" + host + ",api.openweathermap.org=" + host);
        // Clients with their own TLS set-up (OkHttp) trust the server through the default trust store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("s3.endpoint", "https://" + host);
        // ApiConfig may have been loaded by an earlier test of this sandbox before the settings were set.
        config.ApiConfig.setHost("https", host);
        config.ApiConfig.flightScheduleHost = host;
        common.S3ClientFactory.endpoint = "https://" + host;
        return server;
    }

    /**
     * A user whom the stub server holds, signed in on the device where the program reads the user
     * (AuthHelper's id and token). Call after start(). The device is one the user has set up: exact
     * alarms are allowed, so the start (splash) opens no system screen.
     */
    public static Store.User signIn(Context context, String email) {
        Store.User user = server.store().addUser(email, "secret123");
        AuthHelper.setUserId(context, user.id);
        AuthHelper.setToken(context, user.token);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return user;
    }

    /** The device is online: every network of the host has Internet access. */
    public static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, capabilities);
        }
    }
}
