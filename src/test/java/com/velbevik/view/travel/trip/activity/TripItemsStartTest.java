/*
 * Drives trip items end to end against the stub server. setUp starts the server, resets the
 * database, marks the app online, signs in a unique user and holds a trip for them. The tests
 * count on that trip's stub content: five items and two destinations. Helpers search fragment
 * trees recursively, tap list rows by label, click buttons by text, confirm date pickers and pick
 * places from the search dialog. Tests open the trip screen, deep-link screens or the item form's
 * own activity, act on the forms, and check the store.
 */
package com.velbevik.view.travel.trip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.travel.segment.TripItemFormActivity;
import com.velbevik.view.travel.segment.accommodation.AddAccommodationFragment;
import com.velbevik.view.travel.segment.item.AddTripItemFragment;
import com.velbevik.view.travel.segment.transport.AddTransportFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

import app.util5.SqlDatabase;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;

/** Trip items, from the start. */
@RunWith(RobolectricTestRunner.class)
public class TripItemsStartTest {
    /**
     * The tests read this server's store directly to check what the app sent.
     */
    private StubServer server;
    private SqlDatabase db;
    /**
     * The held trip's id, the key for every store().items lookup.
     */
    private int trip;
    /**
     * Kept so its uploaded itineraries can be counted.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        db = Db.fresh();
        StubBackend.online(RuntimeEnvironment.getApplication());
        // The nanoTime prefix gives each run its own account.
        user = StubBackend.signIn(RuntimeEnvironment.getApplication(), System.nanoTime() + "@mail.example");
        trip = StubBackend.holdTrip(user, "Oslo");
    }

    private static GuidesActivity start(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), GuidesActivity.class);
        // The condition below already holds, so the call counts only for what Db.await does before
        // it checks.
        GuidesActivity guides = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        Db.await(() -> true);
        return guides;
    }

    private static <T> T find(FragmentActivity activity, Class<T> type) {
        // Class.cast passes null through, so a missing fragment returns null rather than throwing.
        return type.cast(find(activity.getSupportFragmentManager(), type));
    }

    /**
     * Searches depth first through each fragment's child managers in getFragments order and
     * returns the first instance of type, or null if there is none.
     */
    private static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            Fragment found = type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(ListView list, String label) throws Exception {
        int i = 0;
        // Takes the first row whose toString contains the label, so labels must be specific enough
        // to match only the intended row.
        while (!list.getItemAtPosition(i).toString().contains(label)) {
            i++;
        }
        // With a null view, the position is also passed as the row id.
        list.performItemClick(null, i, i);
        Db.await(() -> true);
    }

    private static void click(Fragment host, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        host.requireView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only Buttons are kept, so a title or label with the same text is never clicked.
        found.removeIf(v -> !(v instanceof android.widget.Button));
        found.get(0).performClick();
        Db.await(() -> true);
    }

    /** Confirms the picker's range (the trip's days); the picker refuses a day after the trip. */
    private static void pickTripDates(FragmentActivity activity, View field) throws Exception {
        field.performClick();
        Db.await(() -> find(activity, MaterialDatePicker.class) != null);
        MaterialDatePicker<?> picker = find(activity, MaterialDatePicker.class);
        // The constraints are read from the picker's arguments under the key the material picker
        // stores them with.
        CalendarConstraints bounds = picker.requireArguments().getParcelable("CALENDAR_CONSTRAINTS_KEY");
        // The instant is just past the held trip's last day, so the validator must reject it.
        assertFalse(bounds.getDateValidator().isValid(java.time.Instant.parse("2026-03-06T00:00:00Z").toEpochMilli()));
        // The confirm button's id belongs to the material library, so it is looked up by resource
        // name.
        picker.requireDialog().findViewById(activity.getResources()
                .getIdentifier("confirm_button", "id", activity.getPackageName())).performClick();
        Db.await(() -> true);
    }

    /** Picks the place found by part of its name in the field's place search. */
    private static void pickPlace(FragmentActivity activity, EditTextFrameLayout field, String text) throws Exception {
        field.getEditText().performClick();
        Db.await(() -> true);
        DialogFragment search = find(activity, places.PlaceSearchDialog.class);
        // The search dialog's layout is read by position: child 0 of its custom container holds
        // the query field, and child 1 the result list.
        ViewGroup content = (ViewGroup) ((ViewGroup) search.requireDialog().findViewById(
                activity.getResources().getIdentifier("custom", "id", activity.getPackageName()))).getChildAt(0);
        ListView results = (ListView) content.getChildAt(1);
        ((EditText) content.getChildAt(0)).setText(text);
        // Waiting for exactly one result makes an ambiguous query fail here instead of picking the
        // wrong place.
        assertTrue(Db.await(() -> results.getCount() == 1));
        results.performItemClick(null, 0, 0);
        // A picked place closes the search, so this waits for the dialog to go before the form is
        // used.
        Db.await(() -> !search.isAdded());
    }

    /** The trip screen's item list, once it lists count items. */
    private static ListView items(TripActivity screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.trip_items_list);
        // The test fails here if the list never reaches the count.
        assertTrue(Db.await(() -> list.getCount() == count));
        return list;
    }

    /** The item form's own screen, which the trip screen opened. */
    private static TripItemFormActivity formScreen(TripActivity trip) {
        // Robolectric only records the start intent, so the form activity is built from it by
        // hand; peek leaves the intent queued for later checks.
        return Robolectric.buildActivity(TripItemFormActivity.class, shadowOf(trip).peekNextStartedActivity()).setup().get();
    }

    @Test
    public void theSyncedItemsShowAndAnEditedStayKeepsItsEditOnASecondSave() throws Exception {
        // Document 4242 lets the ticket link's path be checked below.
        server.store().documents.put(4242, new Store.Document("ticket.pdf", "application/pdf", new byte[]{1}));
        TripActivity trip = StubBackend.openTrip("Oslo");
        ListView list = trip.findViewById(R.id.trip_items_list);
        // Five items and two destinations are what the held trip brings once synced.
        assertTrue(Db.await(() -> list.getCount() == 5 && ((ListView) trip.findViewById(R.id.trip_destinations_list)).getCount() == 2));

        tap(list, "SAS Oslo");
        for (String text : new String[]{"Business", "23 kg", "Ann Lee"}) {
            ArrayList<View> shown = new ArrayList<>();
            find(trip, app.transport.detail.FlightDetailDialog.class).requireView().findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
            // Each value must be shown exactly, and both its view and its parent must be visible,
            // so a hidden row does not count.
            assertTrue(text, shown.stream().anyMatch(v -> ((TextView) v).getText().toString().equals(text)
                    && v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE));
        }
        click(find(trip, app.transport.detail.FlightDetailDialog.class), "Ticket");
        assertTrue(Db.await(() -> shadowOf(trip).peekNextStartedActivity() != null));
        // getNextStartedActivity removes the intent it returns, unlike the earlier peek.
        assertTrue(shadowOf(trip).getNextStartedActivity().getDataString().contains("/v1/documents/4242?token="));

        tap(list, "Aker");
        AddAccommodationFragment form = find(trip, AddAccommodationFragment.class);
        assertEquals("Suite", form.typeOfRoomET.getText().toString());
        form.requireView().findViewById(R.id.shareBtn).performClick();
        // The started intent carries the real share in EXTRA_INTENT, as a chooser intent does.
        Intent shared = shadowOf(trip).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // (?s) lets "." cross line breaks, so the name and room type may sit on different lines.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Aker.*Suite.*"));
        form.reservationET.setTextValue("RES-9");
        form.validateBtn.performClick();
        JSONObject saved = server.store().items(this.trip, "accommodations").values().iterator().next();
        assertTrue(Db.await(() -> "RES-9".equals(saved.optString("reservation_number")) && !form.isAdded()));
        tap(list, "Aker");
        AddAccommodationFragment again = find(trip, AddAccommodationFragment.class);
        again.typeOfRoomET.setTextValue("Double");
        again.validateBtn.performClick();
        assertTrue(Db.await(() -> "Double".equals(saved.optString("room_type"))));
        // After the second save, the first save's reservation number and the stay's end date are
        // still there.
        assertEquals("2026-03-05T00:00Z RES-9", saved.getString("end_date") + " " + saved.getString("reservation_number"));

        tap(list, "Bryggen");
        // The delete control is the first child of the waiting button's container.
        find(trip, AddAccommodationFragment.class).waitingDeleteBtn.getChildAt(0).performClick();
        assertTrue(Db.await(() -> server.store().items(this.trip, "accommodations").size() == 1));
        assertTrue(Db.await(() -> trip.getSupportFragmentManager().findFragmentByTag("84") != null));
        // The message dialog is found by its tag, and its KY_TEXT argument holds the deletion
        // message.
        assertEquals(trip.getString(R.string.The_accommodation_has_been_deleted), trip.getSupportFragmentManager().findFragmentByTag("84").requireArguments().getString("KY_TEXT"));
        // The list drops from five to four once the server delete has gone through.
        assertTrue(Db.await(() -> list.getCount() == 4));
    }

    @Test
    public void aStayWhoseDeleteTheServerRefusesStaysOnTheDevice() throws Exception {
        TripActivity trip = StubBackend.openTrip("Oslo");
        tap(items(trip, 5), "Bryggen");
        AddAccommodationFragment form = find(trip, AddAccommodationFragment.class);
        // The stay's local row id, used below to show that the row was kept.
        int poi = form.requireArguments().getInt("ID_POI_KEY");
        app.common.AuthHelper.setToken(trip, "expired"); // the server answers 401
        form.waitingDeleteBtn.getChildAt(0).performClick();
        assertTrue(Db.await(() -> trip.getSupportFragmentManager().findFragmentByTag("56700") != null));
        // Both held stays remain on the server after the refused delete.
        assertEquals(2, server.store().items(this.trip, "accommodations").size());
        // Exactly one local row with that id must still exist.
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM ZPOI WHERE Z_PK=" + poi, null));
    }

    @Test
    public void anActivityOfTheTripOpensFilledAndItsEditReachesTheServer() throws Exception {
        ListView list = items(StubBackend.openTrip("Oslo"), 5);
        tap(list, "Fjord cruise");
        // The list's context is the trip screen, which started the form activity.
        AddTripItemFragment form = find(formScreen((TripActivity) list.getContext()), AddTripItemFragment.class);
        assertEquals("Deck 3", form.notesInput.getText().toString());
        form.nameInput.setTextValue("Fjord tour");
        form.saveButton.performClick();
        assertTrue(Db.await(() -> "Fjord tour".equals(server.store().items(trip, "activities").values().iterator().next().optString("name"))));
    }

    @Test
    public void aPlaceFoundByTypingPartOfItsNameKeepsTheStayDates() throws Exception {
        StubBackend.openTrip("Oslo");
        // Only this place's name contains the typed fragment, so the search returns exactly one
        // result.
        server.store().places.add(new JSONObject().put("id", "g1").put("name", "Grand Hotel").put("latitude", 59.91).put("longitude", 10.74).put("city", "Oslo").put("utc_offset_minutes", 60));
        GuidesActivity guides = start("mtrip://add_voyage_items");
        click(find(guides, voyageitems.AddVoyageItemsDialog.class), guides.getString(R.string.Add_accommodation));
        AddAccommodationFragment form = find(guides, AddAccommodationFragment.class);
        // The typed text is a middle part of the name, not a prefix.
        pickPlace(guides, form.depCityET, "rand ho");
        assertTrue(Db.await(() -> form.validateBtn.isEnabled()));

        pickTripDates(guides, form.requireView().findViewById(R.id.stayDatesField));
        form.validateBtn.performClick();
        Map<Integer, JSONObject> saved = server.store().items(trip, "accommodations");
        // The held trip has two stays, so the new one makes three.
        assertTrue(Db.await(() -> saved.size() == 3));
        JSONObject hotel = new ArrayList<>(saved.values()).get(2);
        assertEquals("Oslo", hotel.getString("city"));
        // The dates come from the confirmed picker range, matching the held trip's days.
        assertTrue((hotel.getString("start_date") + hotel.getString("end_date")).matches("2026-03-03.*2026-03-05.*"));
    }

    @Test
    public void anActivityAndATransportAreAddedFromTheProgram() throws Exception {
        StubBackend.openTrip("Oslo");
        GuidesActivity guides = start("mtrip://add_voyage_items");
        Fragment items = find(guides, voyageitems.AddVoyageItemsDialog.class);
        click(items, guides.getString(R.string.Add_activity));
        AddTripItemFragment activity = find(guides, AddTripItemFragment.class);
        activity.nameInput.setTextValue("Cruise");
        pickTripDates(guides, activity.datePicker);
        activity.saveButton.performClick();
        // Besides the second activity, the add-items dialog has to be gone.
        assertTrue(Db.await(() -> server.store().items(trip, "activities").size() == 2 && !items.isAdded()));
    }

    @Test
    public void aTrainAddedWithItsPlacesIsListedAndItsEditKeepsItsStations() throws Exception {
        StubBackend.openTrip("Oslo");
        // Only the departure station has an offset; the arrival has none.
        server.store().places.add(new JSONObject("{id:'s1',name:'Oslo S',latitude:59.91,longitude:10.75,city:'Oslo',utc_offset_minutes:60}"));
        server.store().places.add(new JSONObject("{id:'s2',name:'Bergen stasjon',latitude:60.39,longitude:5.33,city:'Bergen'}"));
        GuidesActivity guides = start("mtrip://add_voyage_items");
        click(find(guides, voyageitems.AddVoyageItemsDialog.class), guides.getString(R.string.Add_transport));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Train
        Db.await(() -> true);
        AddTransportFragment transport = find(guides, AddTransportFragment.class);
        pickPlace(guides, transport.departurePlaceField, "Oslo S");
        pickPlace(guides, transport.arrivalPlaceField, "Bergen st");
        pickTripDates(guides, transport.datePicker);
        transport.seatField.setTextValue("7C");
        transport.reservationField.setTextValue("NSB-4411");
        transport.saveButton.performClick();
        Map<Integer, JSONObject> transports = server.store().items(trip, "transports");
        // Two held transports plus the new train make three.
        assertTrue(Db.await(() -> transports.size() == 3));
        JSONObject train = new ArrayList<>(transports.values()).get(2);
        // The departure city comes from the departure place's city.
        assertEquals("Train Oslo S Bergen stasjon Oslo", ends(train));
        // The departure station's utc_offset_minutes of 60 comes back as a departure_utc_offset of
        // 1.0 hour.
        assertEquals(1.0, train.getDouble("departure_utc_offset"), 0);

        TripActivity screen = StubBackend.openTrip("Oslo");
        // With the train added, the reopened screen lists six items.
        tap(items(screen, 6), screen.getString(R.string.Transport));
        click(find(screen, app.transport.detail.GroundTransportDetailDialog.class), screen.getString(R.string.Edit));
        AddTransportFragment edit = find(formScreen(screen), AddTransportFragment.class);
        edit.commentsField.setTextValue("Quiet car");
        edit.saveButton.performClick();
        assertTrue(Db.await(() -> "Quiet car".equals(train.optString("comments"))));
        // Saving a comment must not change the stations or the city.
        assertEquals("Train Oslo S Bergen stasjon Oslo", ends(train));
        JSONObject traveler = train.getJSONArray("travelers_details").getJSONObject(0);
        // The seat and the reservation are stored in the first travelers_details entry.
        assertEquals("7C NSB-4411", traveler.optString("seat_number") + " " + traveler.optString("reservation_reference"));
    }

    /** A transport's kind, stations and departure city, as the server holds them. */
    private static String ends(JSONObject transport) {
        // optString gives an empty string for a missing key, so a missing field shows up as a
        // doubled space in the compared text.
        return transport.optString("transport_type") + " " + transport.optString("departure_airport") + " "
                + transport.optString("arrival_airport") + " " + transport.optString("departure_city");
    }

    @Test
    public void aDeletedTrainLeavesTheTripScreenOpenAndReloaded() throws Exception {
        TripActivity screen = StubBackend.openTrip("Oslo");
        ListView list = items(screen, 5);
        tap(list, "Bergen Line");
        click(find(screen, app.transport.detail.GroundTransportDetailDialog.class), screen.getString(R.string.Edit));
        // The intent is captured before the form is built, so the result can be matched to it
        // later.
        Intent opened = shadowOf(screen).peekNextStartedActivity();
        TripItemFormActivity form = formScreen(screen);
        find(form, AddTransportFragment.class).deleteButton.performClick();
        assertTrue(Db.await(() -> form.isFinishing() && server.store().items(trip, "transports").size() == 1));
        assertEquals(form.getString(R.string.The_train_has_been_deleted), ShadowToast.getTextOfLatestToast());
        // Robolectric does not hand results back between activities, so the form's result code is
        // fed to the trip screen by hand.
        shadowOf(screen).receiveResult(opened, shadowOf(form).getResultCode(), null);
        // The trip screen reloads to four items and stays open.
        assertTrue(Db.await(() -> list.getCount() == 4) && !screen.isFinishing());
    }

    @Test
    public void aCarRentalAndATransferOpenTheirDetailDialogs() throws Exception {
        StubBackend.item(trip, "transports", "{transport_type:'Car',name:'Hertz'}");
        StubBackend.item(trip, "transports", "{transport_type:'Transfer',name:'Shuttle'}");
        TripActivity screen = StubBackend.openTrip("Oslo");
        // Two added transports on top of five held items make seven.
        ListView list = items(screen, 7);
        tap(list, "Hertz");
        tap(list, "Shuttle");
        assertTrue(find(screen, app.transport.detail.CarRentalDetailDialog.class).isAdded()
                && find(screen, app.transport.detail.TransferDetailDialog.class).isAdded());
    }

    @Test
    public void anActivityIsAddedFromAnItemOfTheTrip() throws Exception {
        TripActivity screen = StubBackend.openTrip("Oslo");
        tap(items(screen, 5), "Fjord cruise");
        click(find(formScreen(screen), AddTripItemFragment.class), screen.getString(R.string.Add_to_my_trip));
        assertTrue(Db.await(() -> server.store().items(trip, "activities").size() == 2));
    }

    @Test
    public void theTripsVisitsAreItsDayRowsSentByTheirSaveAndInTheItineraryUpload() throws Exception {
        StubBackend.holdGuides();
        // Two visits carry a user_poi_id share id and one does not.
        StubBackend.item(trip, "visits", "{day_number:0,order_in_period:0,period_type_id:0,poi_id:101,user_poi_id:1101}");
        StubBackend.item(trip, "visits", "{day_number:2,order_in_period:0,period_type_id:0,poi_id:102,user_poi_id:1102}");
        StubBackend.item(trip, "visits", "{day_number:1,order_in_period:0,period_type_id:0,poi_id:201}"); // no share id
        for (JSONObject stay : server.store().items(trip, "accommodations").values()) {
            stay.put("latitude", 60.39).put("longitude", 5.32); // places without a share id too
        }
        TripActivity screen = StubBackend.openTrip("Oslo");
        ListView guides = screen.findViewById(R.id.trip_destinations_list);
        // Both the destinations list and the two ZGUIDE rows must be ready before a guide is
        // opened.
        assertTrue(Db.await(() -> guides.getCount() > 0
                && android.database.DatabaseUtils.longForQuery(db.getDatabase(), "select count(*) from ZGUIDE", null) == 2));
        guides.performItemClick(null, 0, 0); // the guide's download brings its places
        assertTrue(Db.await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        // The guide activity is built from the trip screen's recorded intent, since Robolectric
        // does not launch it.
        FragmentActivity guide = Robolectric.buildActivity(com.velbevik.view.guide.GuideActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView places = guide.findViewById(R.id.guide_places);
        assertTrue(Db.await(() -> places.getCount() == 2));
        places.performItemClick(null, 0, 0);
        Fragment place = find(guide, com.velbevik.view.poi.items.pager.PoiPagerFragment.class);
        click(place, guide.getString(R.string.Favorite)); // a favourite uploads the itinerary
        assertTrue(Db.await(() -> user.itineraries.size() == 1));
        // The first upload holds two visits.
        assertEquals(2, user.itineraries.get(0).getJSONObject("trip").getJSONArray("visits").length());
        click(place, guide.getString(R.string.Next));
        click(place, guide.getString(R.string.Favorite));
        assertTrue(Db.await(() -> user.itineraries.size() == 2));
        // The second favourite updates the same trip rather than creating a new one.
        assertEquals(user.itineraries.get(0).getInt("trip_id"), user.itineraries.get(1).getInt("trip_id"));
        TripActivity again = StubBackend.openTrip("Oslo");
        // Three day rows added to the five items make eight.
        ListView list = items(again, 8);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            labels.append(list.getItemAtPosition(i)).append('|');
        }
        // Day rows are ordered by day_number, so the visits show in day order.
        assertTrue(labels.toString(), labels.toString().contains("DAY 1 - Akershus|DAY 2 - DAY 2|DAY 3 - Opera|"));
        tap(list, "DAY 3 - Opera");
        find(again, sync.ActivitiesSyncDialog.class).requireView().findViewById(R.id.activities_sync_button).performClick();
        assertTrue(Db.await(() -> server.store().items(trip, "activities").size() == 2));
        JSONObject sent = new ArrayList<>(server.store().items(trip, "activities").values()).get(1);
        // The third day's date and the place's latitude are sent together.
        assertEquals("2026-03-05T00:00Z 59.907", sent.getString("start_date") + " " + sent.getDouble("latitude"));
        tap(list, "DAY 2"); // its visit has no place: no other place's position is sent
        // The sync dialog is already open, so it is found by its tag.
        again.getSupportFragmentManager().findFragmentByTag(sync.ActivitiesSyncDialog.TAG).requireView().findViewById(R.id.activities_sync_button).performClick();
        assertTrue(Db.await(() -> server.store().items(trip, "activities").size() == 3));
        String day2 = new ArrayList<>(server.store().items(trip, "activities").values()).get(2).toString();
        // No latitude key at all may be sent for this visit.
        assertFalse(day2, day2.contains("latitude"));
    }

    @Test
    public void anActivityInAHalfHourZoneIsSentWithItsOffset() throws Exception {
        TripActivity screen = StubBackend.openTrip("Oslo");
        itinerary.ItineraryItem item = new itinerary.ItineraryItem();
        item.title = "Red Fort";
        item.startTime = java.time.Instant.parse("2026-03-03T08:00:00Z").getEpochSecond();
        // A one-hour activity.
        item.endTime = item.startTime + 3600;
        item.timeZone = "Asia/Kolkata";
        sync.ActivitiesSyncDialog.show(new ArrayList<>(java.util.Collections.singletonList(item)), screen.getSupportFragmentManager());
        Db.await(() -> true);
        find(screen, sync.ActivitiesSyncDialog.class).requireView().findViewById(R.id.activities_sync_button).performClick();
        assertTrue(Db.await(() -> server.store().items(trip, "activities").size() == 2));
        // A +5:30 zone gives 330 minutes, and 330 / 60 = 5.5 hours.
        assertEquals(5.5, new ArrayList<>(server.store().items(trip, "activities").values()).get(1).getDouble("utc_offset"), 0);
    }

    @Test
    public void theVirtualCardsListTheFlightAndTheStayPaidWithOneNotTheTrain() throws Exception {
        // has_vc flags this flight and the stay as paid with a virtual card; the held train is not
        // flagged.
        StubBackend.item(trip, "transports", "{transport_type:'Plane',departure_city:'Tromso',arrival_city:'Bodo',has_vc:true,"
                + "start_date:'2026-03-03T12:00Z'}");
        StubBackend.item(trip, "accommodations", "{name:'Thon',has_vc:true,start_date:'2026-03-04T12:00Z',end_date:'2026-03-05T12:00Z'}");
        StubBackend.openTrip("Oslo");
        View cards = find(start("mtrip://vcc"), vcc.VccDialog.class).requireView();
        ArrayList<View> paid = new ArrayList<>();
        ArrayList<View> train = new ArrayList<>();
        cards.findViewsWithText(paid, "Tromso - Bodo", View.FIND_VIEWS_WITH_TEXT);
        cards.findViewsWithText(paid, "Thon", View.FIND_VIEWS_WITH_TEXT);
        cards.findViewsWithText(train, "Bergen - Oslo", View.FIND_VIEWS_WITH_TEXT);
        // Both counts go into one string, so a failure shows both.
        assertEquals("2 0", paid.size() + " " + train.size());
        // the stay with its own dates, after the earlier flight
        String stay = ((TextView) paid.get(1)).getText().toString();
        assertTrue(stay, stay.contains("Mar 4, 2026") && stay.contains("Mar 5, 2026"));
        ViewGroup column = (ViewGroup) paid.get(1).getParent();
        // The flight comes before the stay within the same column.
        assertTrue(column.indexOfChild(paid.get(0)) < column.indexOfChild(paid.get(1)));
    }

    @Test
    public void settingsShowTheStoredLanguageAndCurrency() throws Exception {
        // commit writes synchronously, so the values are stored before the activity reads them.
        settings.AppSettings.prefs(RuntimeEnvironment.getApplication()).edit().putString("language_code", "fr")
                .putString("currencyKey", "NOK").commit();
        GuidesActivity guides = start("mtrip://settings");
        View general = find(guides, com.velbevik.view.settings.app.GeneralSettingsFragment.class).requireView();
        // The stored language code is shown as the language's own name.
        assertEquals("Français", ((TextView) general.findViewById(R.id.languageTV)).getText().toString());
        // The currency row begins with the stored code.
        assertTrue(((TextView) general.findViewById(R.id.homeCurrencyTV)).getText().toString().startsWith("NOK - "));
    }
}
