/*
 * Checks how trips held by the server reach the trip list in GuidesActivity and the TripActivity
 * screen, and that renames and deletions hold through later syncs. setUp starts the server, marks
 * the app online, takes the database from Db.fresh() and signs in a new user. serverTrip records a
 * trip in voyageInfo and links it to each traveller. start launches the launcher and waits for the
 * expected names, open taps a row and builds the TripActivity it started, and edit opens
 * TripCreateFragment on that screen. Db.await returns false on timeout, and every wait is
 * asserted.
 */
package com.velbevik.view.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.travel.segment.TripCreateFragment;
import com.velbevik.view.travel.trip.activity.TripActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.chat.TravellerOverviewDialogs;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import dialogs.DialogHelper;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;

/** Trips from the start: synced from the stub, listed by the launcher, opened, renamed, deleted. */
@RunWith(RobolectricTestRunner.class)
public class TripSyncStartTest {

    private StubServer server;
    private SqlDatabase db;
    private Store.User user;
    /**
     * Controller of the latest launch. Tests destroy it before launching again.
     */
    private ActivityController<GuidesActivity> guides;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        StubBackend.online(RuntimeEnvironment.getApplication());
        db = Db.fresh();
        user = StubBackend.signIn(RuntimeEnvironment.getApplication(), "trips" + System.nanoTime() + "@example.com");
    }

    /** A trip the server holds, with its travellers. */
    private int serverTrip(String name, Store.User... travellers) throws Exception {
        // nextId gives the trip's id. The same id goes into voyageInfo and into each traveller's
        // trips.
        int id = server.store().nextId();
        server.store().voyageInfo.put(id, new JSONObject().put("id", id).put("name", name).put("role", "traveler"));
        for (Store.User traveller : travellers) {
            traveller.trips.add(id);
        }
        return id;
    }

    /** Launches the launcher and waits until its list shows the trips. */
    private void start(String... trips) throws Exception {
        guides = Robolectric.buildActivity(GuidesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With no names given, containsAll on an empty list is true at once, so start() with no
        // arguments waits for nothing.
        assertTrue(Db.await(() -> listed().containsAll(List.of(trips))));
    }

    private List<String> listed() {
        ListView list = guides.get().findViewById(R.id.guides_trip_list);
        List<String> names = new ArrayList<>();
        // Until the adapter is set, the loop yields an empty list. Items are turned into names
        // through String.valueOf.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    private static String title(TripActivity trip) {
        return ((TextView) trip.findViewById(R.id.trip_title)).getText().toString();
    }

    /** Taps the trip in the launcher's list; the trip screen it starts. */
    private TripActivity open(String name) throws Exception {
        ((ListView) guides.get().findViewById(R.id.guides_trip_list)).performItemClick(null, listed().indexOf(name), 0);
        // The launcher's tap only records a started intent. The test waits for it, builds
        // TripActivity from it, and then waits until the title shows the trip.
        assertTrue(Db.await(() -> shadowOf(guides.get()).peekNextStartedActivity() != null));
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, shadowOf(guides.get()).getNextStartedActivity())
                .setup().get();
        assertTrue(Db.await(() -> name.equals(title(trip))));
        return trip;
    }

    /** Edit on the trip screen, once the trip is loaded in it. */
    private TripCreateFragment edit(TripActivity trip) throws Exception {
        String name = title(trip);
        trip.findViewById(R.id.trip_edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Edit puts TripCreateFragment at android.R.id.content. The wait below ends once its name
        // field holds the current title, meaning the trip has loaded into the form.
        TripCreateFragment fragment = (TripCreateFragment) trip.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(Db.await(() -> fragment.travelNameET != null && name.equals(fragment.travelNameET.getText().toString())));
        return fragment;
    }

    private int count(String sql) {
        try (android.database.Cursor c = db.rawQuery(sql, null)) {
            // A count(*) query always yields one row. -1 only appears if the cursor is empty.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void heldAndAddedTripsShowOnceTheSyncHasRun() throws Exception {
        serverTrip("Held trip", user);
        start("Held trip");
        for (String name : new String[]{"Lisbon", "Porto"}) {
            guides.get().findViewById(R.id.add_trip_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // On the launcher, the add button puts the form in guides_container instead of the
            // content view.
            TripCreateFragment fragment = (TripCreateFragment) guides.get().getSupportFragmentManager()
                    .findFragmentById(R.id.guides_container);
            assertTrue(Db.await(() -> fragment.travelNameET != null));
            fragment.travelNameET.setTextValue(name);
            fragment.waitingValidationBtn.start();
            assertTrue(name, Db.await(() -> listed().contains(name)));
        }
        // Three rows: the held trip plus the two added ones.
        assertEquals(3, listed().size());
    }

    @Test
    public void aTripWhoseDestinationsNameOnlyAGuideSkuShowsItsGuideRowsAfterTheFirstSync() throws Exception {
        int trip = serverTrip("Oslo", user);
        user.guides.add(new JSONObject("{id:1,sku:'oslo',name:'Oslo'}"));
        StubBackend.item(trip, "destinations", "{guide_sku:'oslo'}");
        // The latch holds back the guides list until countDown, after the trip screen is open. The
        // destination naming only the sku "oslo" must still get its row once the guides arrive.
        server.store().guideGate = new java.util.concurrent.CountDownLatch(1); // the guides come after the trip
        start("Oslo");
        TripActivity screen = open("Oslo");
        server.store().guideGate.countDown();
        ListView rows = screen.findViewById(R.id.trip_destinations_list);
        assertTrue(Db.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
    }

    @Test
    public void tapMakesTheTripMainAndOpensIt() throws Exception {
        int oslo = serverTrip("Oslo", user);
        serverTrip("Rome", user);
        start("Oslo", "Rome");
        open("Oslo");
        // Opening a trip from the list must make it the main voyage in the local database.
        assertEquals(oslo, TripQueries.getMainVoyageId(db));
    }

    @Test
    public void aRenamedTripDeletedWhileItsSyncRunsStaysDeleted() throws Exception {
        int oslo = serverTrip("Oslo", user);
        start("Oslo");
        TripActivity trip = open("Oslo");
        TripCreateFragment rename = edit(trip);
        rename.travelNameET.setTextValue("Oslo in May");
        rename.waitingValidationBtn.start();
        assertTrue(Db.await(() -> "Oslo in May".equals(title(trip))));
        // The rename must reach both the trip screen and the server's copy before the delete is
        // made.
        assertEquals("Oslo in May", server.store().voyageInfo.get(oslo).optString("name"));
        TripCreateFragment fragment = edit(trip);
        fragment.waitingDeleteBtn.start();
        assertTrue(Db.await(() -> !fragment.isAdded()));
        Fragment message = trip.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogHelper).findFirst().get();
        assertEquals("Your trip has been deleted.", message.requireArguments().getString(DialogHelper.KEY_TEXT));
        assertFalse(server.store().voyageInfo.containsKey(oslo));
        // once the rename's sync has ended, the next sync leaves the trip off the device
        assertTrue(Db.await(() -> !fragments.FragmentUtils.hasPendingSync(trip)));
        guides.destroy();
        start();
        assertTrue(Db.await(() -> listed().isEmpty() && count("SELECT count(*) FROM ZVOYAGE WHERE ZIDMTRIP=" + oslo)
                + count("SELECT count(*) FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=" + oslo) == 0));
    }

    @Test
    public void aTripDeletedWhileTheStubHoldsItsSyncAnswerStaysDeleted() throws Exception {
        int oslo = serverTrip("Oslo", user);
        start("Oslo");
        TripActivity trip = open("Oslo");
        assertTrue(Db.await(() -> !fragments.FragmentUtils.hasPendingSync(trip)));
        // A semaphore with no permits blocks the server's answer for the trip. hasQueuedThreads
        // shows that the new launch's sync is waiting on it.
        java.util.concurrent.Semaphore gate = server.store().voyageGate = new java.util.concurrent.Semaphore(0);
        guides.destroy();
        start("Oslo"); // its sync waits for the trip's answer
        assertTrue(Db.await(gate::hasQueuedThreads));
        TripCreateFragment fragment = edit(trip);
        fragment.waitingDeleteBtn.start();
        assertTrue(Db.await(() -> !fragment.isAdded()));
        // The delete is done while the answer is held, then the permits release it. The late
        // answer must not bring the trip back.
        gate.release(10);
        assertTrue(Db.await(() -> !fragments.FragmentUtils.hasPendingSync(trip)));
        assertEquals(0, count("SELECT count(*) FROM ZVOYAGE WHERE ZIDMTRIP=" + oslo));
    }

    @Test
    public void theAgencyChatShowsTheNameOfAGroupThatHasOnlyAName() throws Exception {
        StubBackend.holdTrip(user, "Oslo");
        StubBackend.openTrip("Oslo");
        GuidesActivity linked = Robolectric.buildActivity(GuidesActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mtrip://message_agency"))).setup().get();
        // Class.toString() adds "class " before the name, so the tag starts with that prefix.
        String tag = app.chat.ChatDialog.class.toString() + "-thread";
        assertTrue(Db.await(() -> linked.getSupportFragmentManager().findFragmentByTag(tag) != null));
        // A trip group with only a name must show in the chat as "Agency".
        assertEquals("Agency", linked.getSupportFragmentManager().findFragmentByTag(tag).requireArguments()
                .getString(app.chat.ChatFragments.ARG_GROUP_NAME));
    }

    @Test
    public void otherTravellersOverviewShowsTheTripsTravellers() throws Exception {
        Store.User mate = server.store().addUser("mate" + System.nanoTime() + "@example.com", "pw");
        mate.firstName = "Kari";
        mate.lastName = "Nordmann";
        serverTrip("Oslo", user, mate);
        start("Oslo");
        open("Oslo");
        GuidesActivity linked = Robolectric.buildActivity(GuidesActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mtrip://other_travellers_overview"))).setup().get();
        assertTrue(Db.await(() -> linked.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG) != null));
        String url = linked.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG)
                .requireArguments().getString("url");
        // The overview page is fetched straight from its URL, and it must name the other traveller
        // and show the user's email.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Kari Nordmann") && page.contains(user.email));
    }
}
