/*
 * start() creates the stub server on its first call and keeps it in a static field; each later
 * call resets the store's gates and sets the JVM-wide TLS and host settings again, so every other
 * method needs start() first. signIn, holdTrip and holdGuides put a user, a trip with its items
 * and the guides' content into the server's store. openTrip drives the launcher through
 * Robolectric until the trip screen starts, which needs the user signed in and the trip held
 * before, and online marks the host's networks as connected.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.ListView;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.travel.trip.activity.TripActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
    /**
     * Static, so there is one server per loaded copy of this class, that is per Robolectric
     * sandbox, kept for the rest of the run.
     */
    private static StubServer server;

    private StubBackend() {
    }

    public static synchronized StubServer start() throws Exception {
        Db.settle();
        if (server == null) {
            // The port is not fixed here; the one in use is read back through hostAndPort() below.
            server = StubServer.start(0);
            // the keys of the payload encoding (X-mTrip-Dict, the itinerary upload), as the app builds them
            Context app = RuntimeEnvironment.getApplication();
            server.addKey(app.getString(R.string.GNVBOAKREWQGTEQO_sk), app.getString(R.string.GNVBOAKREWQGTEQO_em),
                    app.getString(R.string.GNVBOAKREWQGTEQO_ss));
            server.addKey(app.getString(R.string.WYRJSFGHAERYHTHA_sk), app.getString(R.string.WYRJSFGHAERYHTHA_em),
                    app.getString(R.string.WYRJSFGHAERYHTHA_ss));
        }
        server.store().guideGate = null; // a test that held the guide answers and failed does not hold them for the next
        // The other gate and the outage flag are cleared for the same reason.
        server.store().voyageGate = null;
        server.store().guidesDown = false;
        // Set on each call: the JVM-wide settings are shared with the other Robolectric sandboxes
        // (another @Config), whose StubBackend copy runs a server of its own.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        // One host string goes into every setting below, so each routed host name reaches this one
        // server.
        String host = server.hostAndPort();
        System.setProperty("api.host", host);
        System.setProperty("api.routes", "backend.example=" + host + ",api.service.example=" + host
                + ",api.flightstats.com=" + host + ",cdn.example=" + host + ",api.travelapp.example=" + host
                + ",journal.agency.example=" + host + ",api.openweathermap.org=" + host);
        // Clients with their own TLS set-up (OkHttp) trust the server through the default trust store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getPath());
        // Password and type have to be the ones the server's trust store file was written with, or
        // the store cannot be read.
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("s3.endpoint", "https://" + host);
        // ApiConfig may have been loaded by an earlier test of this sandbox before the settings were set.
        config.ApiConfig.setHost("https", host);
        // Set directly for the same reason as setHost: a value read at class load would still hold
        // an earlier host.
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
        // server is null before start(); each user gets the fixed password secret123.
        Store.User user = server.store().addUser(email, "secret123");
        AuthHelper.setUserId(context, user.id);
        AuthHelper.setToken(context, user.token);
        // The stored profile is read, given the server's uuid and saved back, so its other fields
        // are kept.
        app.common.UserProfile profile = AuthHelper.getInstance(context).loadProfile(context);
        profile.identifier = user.uuid; // as the sign-in keeps it
        AuthHelper.getInstance(context).saveProfile(profile, context);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return user;
    }

    /**
     * A trip that the stub holds for the user, with a new id (returned): destinations Oslo and Bergen
     * with their guides (ids 1 and 2, which the user holds too; Oslo's with a map box), the stays Aker
     * and Bryggen, the activity Fjord cruise, the flight SAS Oslo - Bergen and the train Bergen Line;
     * its group 5 has only a name, Agency.
     */
    public static int holdTrip(Store.User user, String name) throws Exception {
        // The trip takes its id from the same counter as the items below.
        int id = server.store().nextId();
        user.trips.add(id);
        // Guides 1 and 2 are added on every call, with no check for ones already held.
        user.guides.add(new JSONObject("{id:1,sku:'oslo',name:'Oslo'}"));
        user.guides.add(new JSONObject("{id:2,sku:'bergen',name:'Bergen'}"));
        // The id and name are put into the parsed object, so the same fixed JSON text serves every
        // trip.
        server.store().voyageInfo.put(id, new JSONObject("{first_guide_sku:'oslo',start_date:'2026-03-03T00:00Z',"
                + "end_date:'2026-03-05T00:00Z',group_infos:[{group_id:5,name:'Agency'}]}").put("id", id).put("name", name));
        // The JSON texts use unquoted keys and single quotes, which org.json's parser accepts;
        // each item() call gives the item its own id.
        item(id, "destinations", "{guide_sku:'oslo',guide_id:1,guide_name:'Oslo',latitude:59.9139,longitude:10.7522,"
                + "bounding_box:{minlatitude:59.8,maxlatitude:60,minlongitude:10.6,maxlongitude:10.9,minzoom:11}}");
        item(id, "destinations", "{guide_sku:'bergen',guide_id:2,guide_name:'Bergen',latitude:60.3913,longitude:5.3221}");
        item(id, "accommodations", "{name:'Aker',room_type:'Suite',comment:'Late arrival',latitude:59.91,longitude:10.74,"
                + "start_date:'2026-03-03T00:00Z',end_date:'2026-03-05T00:00Z'}");
        // Bryggen has only a name, so it is a stay with no position, room or dates.
        item(id, "accommodations", "{name:'Bryggen'}");
        item(id, "activities", "{name:'Fjord cruise',notes:'Deck 3',start_date:'2026-03-03T10:00Z',end_date:'2026-03-03T12:00Z'}");
        item(id, "transports", "{transport_type:'Plane',airline_company:'SAS',departure_city:'Oslo',arrival_city:'Bergen',"
                + "name:'SK 123',documents:[{id:4242,name:'Ticket'}],tags:['Business'],travelers:[{first_name:'Ann',last_name:'Lee'}],"
                + "user_infos:{baggage_allowance:'23 kg'}}");
        item(id, "transports", "{transport_type:'Train',name:'Bergen Line',departure_city:'Bergen',arrival_city:'Oslo'}");
        return id;
    }

    /**
     * The content of the held trip's guides, held on the stub for their download: Oslo (guide 1, its
     * box centred at 59.95, 10.75) with the places Akershus (101, shared as 1101) and Opera (102, shared
     * as 1102), Bergen (guide 2) with Bryggen (201) and the Fish market (202).
     */
    public static void holdGuides() throws Exception {
        // Keyed by sku, matching first_guide_sku and the destinations' guide_sku in holdTrip.
        server.store().guideContent.put("oslo", new JSONObject("{id:1,subjects:[5],bounding_box:{minlatitude:59.85,maxlatitude:60.05,"
                + "minlongitude:10.6,maxlongitude:10.9,centerlatitude:59.95,centerlongitude:10.75,minzoom:12},cities:[{id:10,name:'Oslo',"
                + "pois:[{id:101,id_share:1101,name:'Akershus',subject:5,latitude:59.907,longitude:10.736},"
                + "{id:102,id_share:1102,name:'Opera',subject:5,latitude:59.907,longitude:10.753}]}]}"));
        // Unlike Oslo, Bergen's box has no centre or minzoom, and its places have no id_share.
        server.store().guideContent.put("bergen", new JSONObject("{id:2,subjects:[5],bounding_box:{minlatitude:60.3,maxlatitude:60.5,"
                + "minlongitude:5.2,maxlongitude:5.4},cities:[{id:20,name:'Bergen',pois:[{id:201,name:'Bryggen',subject:5,"
                + "latitude:60.397,longitude:5.324},{id:202,name:'Fish market',subject:5,latitude:60.395,longitude:5.325}]}]}"));
    }

    /** The item (JSON) stored under a new id in the voyage's collection on the stub. */
    public static JSONObject item(int voyage, String collection, String json) throws Exception {
        // The new id is put in after parsing, so an id in the given JSON is replaced.
        JSONObject item = new JSONObject(json).put("id", server.store().nextId());
        server.store().items(voyage, collection).put(item.getInt("id"), item);
        return item;
    }

    /**
     * From the start: the launcher lists the trip once the sync has brought it, and a tap makes it
     * the main trip and opens the trip screen, which is returned (the launcher is closed).
     */
    public static TripActivity openTrip(String name) throws Exception {
        ActivityController<GuidesActivity> guides = Robolectric.buildActivity(GuidesActivity.class).setup();
        ListView list = guides.get().findViewById(R.id.guides_trip_list);
        // An array so the lambda can write it; it stays -1 until a row with the name is seen, and
        // the last match wins.
        int[] row = {-1};
        Db.await(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                row[0] = name.equals(list.getItemAtPosition(i)) ? i : row[0];
            }
            return row[0] >= 0;
        });
        // Only the position picks the trip; no view is passed and the item id is 0.
        list.performItemClick(null, row[0], 0);
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so it is kept in next to start the
        // trip screen below.
        Db.await(() -> (next[0] = shadowOf(guides.get()).getNextStartedActivity()) != null);
        guides.destroy();
        return Robolectric.buildActivity(TripActivity.class, next[0]).setup().get();
    }

    /** The device is online: every network of the host has Internet access. */
    public static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // One capabilities object, with Internet and validated, is given to every network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only networks the shadow already lists are changed; with none, nothing is marked online.
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, capabilities);
        }
    }
}
