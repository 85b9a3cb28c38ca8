/*
 * Shows the main trip in two lists: its title and guide destinations in one, and its stays, day
 * headers, flights, transports and activities in a second, where each row carries its own tap
 * action. reload() and showTripItems() read the database in EventBus background jobs and post the
 * finished rows to the main thread, where they are dropped if the screen is finishing or
 * destroyed. reload() runs on create, on every back stack change and on every trip-sync update,
 * and it always starts showTripItems() as well. Only the items list is reread when an
 * accommodation form's view is destroyed. First and new launch intents hand their deep link or
 * picker items once to a Delegate, and item forms open in their own screen, whose result triggers
 * a trip refresh that uses currentTrip.
 */
package com.velbevik.view.travel.trip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionHandler;
import app.trip.DestinationRecord;
import app.trip.DestinationStore;
import app.trip.VoyageHelper;
import app.util5.SqlDatabase;
import tasks.EventBus;

/** The trip screen: the main trip's name and its guide destinations. */
public class TripActivity extends AppCompatActivity implements pickers.ItemPickerDialog.Listener, map.ExploreMapHost,
        menus.MenuHost {

    /** Extra of a launch intent: a trips.DeepLinkMessage to open in the trip screen. */
    public static final String EXTRA_DEEP_LINK = "trip_deep_link";
    /** Extras of a launch intent: items to pick from (an ArrayList) and the one selected first. */
    public static final String EXTRA_PICKER_ITEMS = "trip_picker_items";
    public static final String EXTRA_PICKER_INDEX = "trip_picker_index";

    /** The trip shown (the main trip), as last read by reload(). */
    public VoyageHelper.TripSummary currentTrip;

    /** Opens the trip screen; with finishCaller the calling screen is closed behind it. */
    public static void openTrip(boolean finishCaller, FragmentActivity activity) {
        // A null or finishing caller gets no new screen, and finishCaller then has no effect
        // either.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, TripActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a trip screen already in the task: the screens above it
        // are closed and that instance receives the intent in onNewIntent, so deliverIntent runs
        // there instead of in onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (finishCaller) {
            // The caller finishes only after startActivity, so the trip screen is already
            // requested when the caller goes.
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        findViewById(R.id.trip_journal_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(9, this)));
        findViewById(R.id.trip_about_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(2, this)));
        findViewById(R.id.trip_edit_button).setOnClickListener(v ->
                com.velbevik.view.travel.segment.TripCreateFragment.open(this, android.R.id.content, false));
        ((ListView) findViewById(R.id.trip_destinations_list)).setOnItemClickListener((parent, view, position, id) ->
                com.velbevik.view.guide.GuideActivity.openDestination(DestinationStore.getDestinations().get(position), this));
        app.util2.GuideUtils.bindMenu(menuitems.MenuEntry.ofMainTrip(this), new app.holder.Delegate(this, 0), findViewById(R.id.trip_menu_bar));
        // The first read starts before the listeners below are registered, and the launch intent
        // is handled last, after the views and the menu bar are bound.
        reload();
        // Registered with false, so only fragments held directly by this activity's fragment
        // manager are watched, not their child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                // the accommodation form closed (saved or deleted): the items are read again
                if (f instanceof accommodation.AddAccommodationDialog) {
                    showTripItems();
                }
            }
        }, false);
        // The edit screen closed (saved or deleted), or the trip sync rewrote the trip: show the trip as it is now.
        getSupportFragmentManager().addOnBackStackChangedListener(this::reload);
        // Each sync update reruns reload(), which rebuilds both lists.
        sync.TripManager.get(this).getUpdates().observe(this, update -> reload());
        deliverIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch through openTrip's SINGLE_TOP flag lands here instead of creating a new
        // screen, and its extras go through the same delivery as those of the first intent.
        deliverIntent(intent);
    }

    /** Hands a deep link or items to pick, carried by the intent, to the trip-message delegate. */
    private void deliverIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        app.holder.Delegate messages = new app.holder.Delegate(this, 0);
        Object link = intent.getSerializableExtra(EXTRA_DEEP_LINK);
        if (link instanceof trips.DeepLinkMessage) {
            // Each extra is removed before it is delivered, so handling the same intent object
            // again does not repeat the deep link or the picker.
            intent.removeExtra(EXTRA_DEEP_LINK);
            messages.onMessage((trips.DeepLinkMessage) link);
        }
        Object items = intent.getSerializableExtra(EXTRA_PICKER_ITEMS);
        // Any ArrayList is accepted, whatever its element type, and the picker index defaults to 0
        // when that extra is absent.
        if (items instanceof ArrayList) {
            intent.removeExtra(EXTRA_PICKER_ITEMS);
            messages.onItemsReceived(intent.getIntExtra(EXTRA_PICKER_INDEX, 0), (ArrayList<?>) items);
        }
    }

    /** A picked item: a deep link is opened in the trip screen. */
    @Override
    public void onItemPicked(int index, Object item) {
        // Picked items that are not deep links are ignored.
        if (item instanceof trips.DeepLinkMessage) {
            app.holder.DeepLinkHandler.handle(false, (trips.DeepLinkMessage) item, this);
        }
    }

    @Override
    public void openExploreMap() {
        map.ExploreMapActivity.open(this);
    }

    /** Reads the main trip again and shows it. */
    public void reload() {
        // The items list is started as its own background job first, so every reload also rebuilds
        // it.
        showTripItems();
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
            VoyageHelper.TripSummary trip = VoyageHelper.getTripInfo(false, db);
            String name = trip.name;
            // The store is refreshed before it is read, so the rows and the tap handler's
            // DestinationStore.getDestinations().get(position) in onCreate see the same list.
            DestinationStore.refreshDestinations(db);
            List<String> rows = new ArrayList<>();
            for (DestinationRecord record : DestinationStore.getDestinations()) {
                // Rows follow the store's order and show only each destination's guideSku, so a
                // tapped row's position indexes the store directly.
                rows.add(record.guideSku);
            }
            EventBus.runOnMain(() -> {
                // The job can finish after the screen has closed, and its views are then left
                // untouched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // currentTrip is written only here, on the main thread, and it stays null until
                // the first reload completes; the item-form result handler passes it to the trip
                // refresh.
                currentTrip = trip;
                ((TextView) findViewById(R.id.trip_title)).setText(name);
                ListView list = findViewById(R.id.trip_destinations_list);
                // When there are no destinations, the trip_empty_text view is shown in place of
                // the list.
                list.setEmptyView(findViewById(R.id.trip_empty_text));
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
            });
        });
    }

    /**
     * Lists the main trip's items: its stays (main-screen visits), day headers, flights and other
     * transports. A tap opens the stay's accommodation form, the flight's detail, or the transport's form.
     */
    private void showTripItems() {
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
            // labels and taps grow in lockstep, one Runnable per row, so a row's list position is
            // also its index in taps.
            List<String> labels = new ArrayList<>();
            List<Runnable> taps = new ArrayList<>();
            try (android.database.Cursor cursor = app.trip.data.TripQueries.queryMainScreenVisits(db)) {
                while (cursor != null && cursor.moveToNext()) {
                    app.visit.Visit visit = new app.visit.Visit(0, cursor.getPosition(), cursor.getPosition(), false, false,
                            true, cursor, getApplication());
                    // Only visits with a positive primaryKey become rows, labelled with the name
                    // of the place under that key.
                    if (visit.primaryKey > 0) {
                        labels.add(queries.PoiQueries.getName(visit.primaryKey, db));
                        // When the accommodation form's view is destroyed, the listener registered
                        // in onCreate rebuilds this list.
                        taps.add(() -> accommodation.AddAccommodationDialog.show(visit.primaryKey, getSupportFragmentManager()));
                    }
                }
            }
            // days maps a day number (its key, also matched against ZDAYNUMBER below) to its
            // header. Only the first of the main trip's dates is used, as the date the day numbers
            // count from.
            android.util.SparseArray<days.DayHeader> days = app.trip.data.TripQueries.readFirstDayVisits(db);
            java.time.OffsetDateTime[] tripDates = app.util3.AppUtils.toOffsetDateTimes(app.trip.query.TripQueries.getMainTripDates(db));
            for (int i = 0; i < days.size(); i++) {
                // a day's first visit: a tap offers to add it to the trip's activities, on that day, at its place
                itinerary.ItineraryItem visit = new itinerary.ItineraryItem();
                visit.title = app.trip.data.TripQueries.dayLabel(days.valueAt(i), days.keyAt(i), getApplication());
                // The day number counts from the first trip date: a first date on the 10th and key
                // 2 give midnight UTC on the 12th, in epoch seconds. Without trip dates the start
                // is 0.
                visit.startTime = tripDates == null ? 0 : tripDates[0].toLocalDate().plusDays(days.keyAt(i))
                        .atStartOfDay().toEpochSecond(java.time.ZoneOffset.UTC);
                // 86399 seconds is one second short of a day, so the item ends at 23:59:59 of the
                // same day.
                visit.endTime = visit.startTime + 86399;
                // Reads the place of the main trip's first visit in its period (zorderinperiod 0)
                // on this day, joined only when its shared POI id is above 0. The day number is
                // bound as a parameter.
                try (android.database.Cursor place = db.rawQuery("select ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZADDRESS, ZVISIT.ZCOMMENTS"
                        + " from ZTI_TRIPROLE_RELATION join ZTI_VISIT_RELATION on ZTI_VISIT_RELATION.ZVOYAGEID=ZTI_TRIPROLE_RELATION.ZVOYAGEID"
                        + " join ZVISIT on ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK join ZPOI on ZPOI.zidshare=ZVISIT.zpoiidshare and ZPOI.zidshare>0"
                        + " where ZTI_TRIPROLE_RELATION.zismain=1 and ZVISIT.zorderinperiod=0 and ZVISIT.ZDAYNUMBER=?",
                        new String[]{String.valueOf(days.keyAt(i))})) {
                    // If no row matches, or the latitude is null, the item keeps no coordinates,
                    // address or notes.
                    if (place != null && place.moveToFirst() && !place.isNull(0)) {
                        visit.latitude = place.getDouble(0);
                        visit.longitude = place.getDouble(1);
                        visit.address = place.getString(2);
                        visit.notes = place.getString(3);
                    }
                }
                labels.add(app.trip.data.TripQueries.dayTitle(days.keyAt(i), null, getApplication()) + " - " + visit.title);
                // The tap offers the item exactly as it was built here, as a one-element list.
                taps.add(() -> sync.ActivitiesSyncDialog.show(new ArrayList<>(java.util.Collections.singletonList(visit)),
                        getSupportFragmentManager()));
            }
            // Flight ids are kept so that the transport pass below skips them and each flight is
            // listed only once.
            List<Integer> flights = new ArrayList<>();
            int voyageId = app.trip.query.TripQueries.getMainVoyageId(db);
            try (android.database.Cursor cursor = app.trip.data.TripQueries.queryFlights(db)) {
                while (cursor != null && cursor.moveToNext()) {
                    int id = app.util.MapAppUtils.getIntColumn("ZTITRA_ZID", cursor);
                    // with the traveller's user infos when stored (baggage, benefits, cancellation)
                    org.json.JSONObject withInfo = app.trip.data.TripQueries.readVoyageJsonFromId(id,
                            com.velbevik.dao.model.container.travel.TravelItemType.TRANSPORT, db);
                    // The voyage JSON is used only when it carries user_infos. Otherwise the row's
                    // decrypted ZTITRA_ZDATA column becomes the detail's data.
                    String data = withInfo.has("user_infos") ? withInfo.toString()
                            : app.util.MapAppUtils.getDecryptedStringColumn("ZTITRA_ZDATA", cursor, this);
                    flights.add(id);
                    labels.add(app.util.MapAppUtils.getStringColumnSafe("ZTITRA_ZAIRLINE_COMPANY", cursor) + " "
                            + app.util.MapAppUtils.getStringColumnSafe("ZTITRA_ZDEPARTURE_CITY", cursor) + " - "
                            + app.util.MapAppUtils.getStringColumnSafe("ZTITRA_ZARRIVAL_CITY", cursor));
                    // Flights always open as kind "Plane"; the other transports open with their
                    // stored transport_type.
                    taps.add(() -> app.trip.query.TripQueries.showTransportDetail(data, "Plane", id, getSupportFragmentManager(), this));
                }
            }
            try (android.database.Cursor cursor = app.trip.data.TripQueries.queryTransportIds(-1, db)) {
                while (cursor != null && cursor.moveToNext()) {
                    org.json.JSONObject transport = app.trip.data.TripQueries.readVoyageJsonFromId(cursor.getInt(0),
                            com.velbevik.dao.model.container.travel.TravelItemType.TRANSPORT, db);
                    // Transports with an empty stored JSON object, and those already listed as
                    // flights, get no row.
                    if (transport.length() > 0 && !flights.contains(cursor.getInt(0))) {
                        // its kind's detail dialog, whose Edit opens the transport form (voyage_id: where an update goes)
                        String data = "{\"voyage_id\":" + voyageId + "," + transport.toString().substring(1);
                        // A transport without a name is labelled with the Transport string.
                        labels.add(transport.optString("name", getString(R.string.Transport)));
                        taps.add(() -> app.trip.query.TripQueries.showTransportDetail(data, transport.optString("transport_type"),
                                transport.optInt("id"), getSupportFragmentManager(), this));
                    }
                }
            }
            // the trip's activities: a tap opens the activity form filled with the stored activity
            String voyage = "{\"voyage_id\":" + voyageId + ",\"activities\":";
            // Lists the main trip's activity item ids in ascending ZTI_RELATION.z_pk, through the
            // join that DatabaseQuery builds for ACTIVITY.
            try (android.database.Cursor cursor = db.rawQuery("select ZTI_RELATION.ZTRIPITEMID from ZTI_TRIPROLE_RELATION left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                    + app.util5.DatabaseQuery.tripItemJoin(com.velbevik.dao.model.container.travel.TravelItemType.ACTIVITY)
                    + " where ZTI_TRIPROLE_RELATION.zismain=1 order by ZTI_RELATION.z_pk asc", null)) {
                while (cursor != null && cursor.moveToNext()) {
                    org.json.JSONObject activity = app.trip.data.TripQueries.readVoyageJsonFromId(cursor.getInt(0),
                            com.velbevik.dao.model.container.travel.TravelItemType.ACTIVITY, db);
                    // Activities whose stored JSON is empty get no row.
                    if (activity.length() > 0) {
                        labels.add(activity.optString("name"));
                        // The form data nests the whole activity: with voyage 7 it reads
                        // {"voyage_id":7,"activities":{...}}, that is, the prefix, the activity
                        // object and a closing brace.
                        taps.add(() -> openItemForm(com.velbevik.view.travel.segment.item.AddTripItemFragment.class,
                                com.velbevik.view.travel.segment.item.AddTripItemFragment.ARG_DATA, voyage + activity + "}"));
                    }
                }
            }
            EventBus.runOnMain(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                ListView list = findViewById(R.id.trip_items_list);
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
                // taps.get(position) depends on labels and taps having been filled together, one
                // entry each per row.
                list.setOnItemClickListener((parent, view, position, id) -> taps.get(position).run());
            });
        });
    }

    /** The item forms' screen: when it closes (saved, added, or deleted with result 816) the trips are synced and shown again. */
    private final androidx.activity.result.ActivityResultLauncher<Intent> itemForms = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> sync.TripSyncUtils.refreshTrips(false, this, currentTrip, this));

    /** Opens an item's form (a transport or an activity, KY_DATA its stored JSON) in its own screen. */
    public void openItemForm(Class<? extends androidx.fragment.app.Fragment> form, String key, String data) {
        // itemForms is registered while the activity's fields are initialised, and the Activity
        // Result API requires registration before the activity starts. Its callback refreshes the
        // trips whatever result code the form screen returns.
        itemForms.launch(new Intent(this, com.velbevik.view.travel.segment.TripItemFormActivity.class)
                .putExtra(com.velbevik.view.travel.segment.TripItemFormActivity.EXTRA_FORM, form.getName()).putExtra(key, data));
    }
}
