/*
 * Tests the TripQueries rules for trips against a fresh database: which ZTI_TRIPROLE_RELATION row
 * is main, read-only and restriction decisions, trip list queries and their order, deleting or
 * resync-marking a voyage, and turning server JSON into ZVOYAGE rows and TripInfo objects. The
 * trip helper inserts one ZVOYAGE row and one role row per voyage, with dates in epoch seconds;
 * the date constants are computed once from the current time, so future and past trips always stay
 * on their side of today. JSON columns are read encrypted, so tests write them through
 * ColumnCipher.
 */
package app.trip.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.model.container.travel.TravelRoles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.OffsetDateTime;
import java.util.List;

import app.util5.ColumnCipher;
import app.util5.SqlDatabase;
import app.util5.TaggedHandler;
import testsupport.Db;

/** Trips: the main-trip rules and the trip-role rows of app.trip.query.TripQueries. */
@RunWith(RobolectricTestRunner.class)
public class TripQueriesTripTest {

    /**
     * Future trips run from 10 to 20 days ahead and past trips from 40 to 30 days back, all in
     * epoch seconds like the ZSTARTDATE and ZENDDATE columns.
     */
    private static final long FUTURE_START = OffsetDateTime.now().plusDays(10).toEpochSecond();
    private static final long FUTURE_END = OffsetDateTime.now().plusDays(20).toEpochSecond();
    private static final long PAST_START = OffsetDateTime.now().minusDays(40).toEpochSecond();
    private static final long PAST_END = OffsetDateTime.now().minusDays(30).toEpochSecond();

    private SqlDatabase db;

    @Before
    public void setUp() {
        db = Db.fresh();
    }

    /**
     * Inserts a voyage named "Trip " plus its id and one role row with ZISOFFLINE 0; tests pass 0
     * dates for a trip without dates, or null them out afterwards.
     */
    private void trip(int voyageId, int roleId, int isMain, long start, long end, String bookingStatus) {
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME, ZBOOKINGSTATUS) VALUES (?, ?, ?)",
                new Object[]{voyageId, "Trip " + voyageId, bookingStatus});
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN, ZSTARTDATE, ZENDDATE, ZISOFFLINE)"
                + " VALUES (?, ?, ?, ?, ?, 0)", new Object[]{voyageId, roleId, isMain, start, end});
    }

    /**
     * Fails the test when the query returns no row, then reads the first column as an int.
     */
    private int intOf(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void makingTripMainClearsOthersAndSignalsRefresh() {
        trip(10, 1, 1, PAST_START, PAST_END, null);
        trip(11, 1, 0, FUTURE_START, FUTURE_END, null);

        // Voyage 11 becomes main, voyage 10 loses the flag, and exactly one main row remains.
        TripQueries.updateVoyageState(11, TravelRoles.ROLE_TRAVELER, db);

        assertEquals(11, TripQueries.getMainVoyageId(db));
        assertEquals(1, intOf("SELECT count(*) FROM ZTI_TRIPROLE_RELATION WHERE ZISMAIN=1"));
        // An upcoming trip (light guide, not forced online) is kept offline.
        assertEquals(1, intOf("SELECT ZISOFFLINE FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=11"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast carries the new main voyage id under TripSync's extra.
        assertEquals(11, sent.get(sent.size() - 1).getIntExtra(app.store.TripSync.EXTRA_VOYAGE_ID, -1));
    }

    @Test
    public void mainTripLookupsFallBackWithoutTrip() {
        // With no rows, the lookups fall back to -1, null, false and the traveler role rather than
        // throwing.
        assertEquals(-1, TripQueries.getMainVoyageId(db));
        assertNull(TripQueries.getMainTripDates(db));
        assertEquals(-1, TripQueries.findMainDestinationId(db));
        assertFalse(TripQueries.hasAnyVoyage(db));
        assertEquals(TravelRoles.ROLE_TRAVELER, TripQueries.getMainTripRole(db));
        assertEquals(TravelRoles.ROLE_TRAVELER, TripQueries.getRoleForVoyage(5, db));

        trip(12, 2, 0, 0, 0, null);
        // A second, main row for voyage 12 has role id 4 and destination 77; role id 4 yields
        // ROLE_PRINCIPAL here and in the trip-opening test.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN, ZCURRENT_DESTINATIONID) VALUES (12, 4, 1, 77)");
        assertTrue(TripQueries.hasAnyVoyage(db));
        assertEquals(TravelRoles.ROLE_PRINCIPAL, TripQueries.getRoleForVoyage(12, db));
        assertEquals(77, TripQueries.findMainDestinationId(db));
        // Unset dates are no trip dates.
        assertNull(TripQueries.getMainTripDates(db));
    }

    @Test
    public void readOnlyWhenUnconfirmedOrPast() {
        // Booking status is compared without case, so "Confirmed" counts as confirmed while
        // "pending" does not.
        trip(20, 1, 0, FUTURE_START, FUTURE_END, "Confirmed");
        trip(21, 1, 0, FUTURE_START, FUTURE_END, "pending");
        trip(22, 1, 0, PAST_START, PAST_END, "confirmed");
        trip(23, 1, 0, 0, 0, null);
        // Voyage 23 gets an end date in the past while its start stays 0.
        db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZENDDATE=? WHERE ZVOYAGEID=23", new Object[]{PAST_END});
        assertFalse(TripQueries.isVoyageReadOnly(20, db));
        assertTrue(TripQueries.isVoyageReadOnly(21, db));
        assertTrue(TripQueries.isVoyageReadOnly(22, db));
        // A light trip (no start date) stays writable even after its end.
        assertFalse(TripQueries.isVoyageReadOnly(23, db));
        // An unknown voyage id is not read-only, and a null booking status counts as confirmed.
        assertFalse(TripQueries.isVoyageReadOnly(99, db));
        assertTrue(TripQueries.isBookingStatusConfirmed(null));
    }

    @Test
    public void mainTripRestrictedByLockedRoleOrUnconfirmedBooking() {
        ColumnCipher cipher = ColumnCipher.get(RuntimeEnvironment.getApplication());
        trip(30, 1, 1, FUTURE_START, FUTURE_END, null);
        db.execSQL("UPDATE ZVOYAGE SET ZJSON=? WHERE ZIDMTRIP=30",
                new Object[]{cipher.encrypt("{\"booking_status\":\"pending\"}")});
        // The boolean decides whether an unconfirmed booking restricts the main trip: true
        // restricts, false does not.
        assertTrue(TripQueries.isMainTripRestricted(true, db));
        assertFalse(TripQueries.isMainTripRestricted(false, db));

        db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZTRIPROLEID=7");
        // With role id 7 the main trip is restricted even when the booking check is off.
        assertTrue(TripQueries.isMainTripRestricted(false, db));
    }

    @Test
    public void promptsForTrackingOnlyForConfirmedRunningTripWithBothFlags() {
        ColumnCipher cipher = ColumnCipher.get(RuntimeEnvironment.getApplication());
        // The prompt needs both JSON flags, a confirmed status and an end date still ahead; a null
        // status with a past end date gives no prompt.
        String both = cipher.encrypt("{\"manage_allow_travellers_tracking\":true,\"prompt_travellers_before_tracking_gps\":true}");
        String one = cipher.encrypt("{\"manage_allow_travellers_tracking\":true}");
        assertTrue(TripQueries.shouldPromptTravellerTracking(row("confirmed", FUTURE_END, both), RuntimeEnvironment.getApplication()));
        assertFalse(TripQueries.shouldPromptTravellerTracking(row("confirmed", FUTURE_END, one), RuntimeEnvironment.getApplication()));
        assertFalse(TripQueries.shouldPromptTravellerTracking(row("cancelled", FUTURE_END, both), RuntimeEnvironment.getApplication()));
        assertFalse(TripQueries.shouldPromptTravellerTracking(row(null, PAST_END, both), RuntimeEnvironment.getApplication()));
    }

    /**
     * Builds a one-row cursor with the joined column names the method reads, already moved to that
     * row. The start is always in the past, so only the end date decides whether the trip is under
     * way.
     */
    private static Cursor row(String status, long end, String json) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"ZVOYAGE_ZBOOKINGSTATUS", "ZTI_T_ROLE_ZSTARTDATE",
                "ZTI_T_ROLE_ZENDDATE", "ZZVOYAGEJSON"});
        cursor.addRow(new Object[]{status, PAST_START, end, json});
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void bookingLinksGetTripDates() {
        trip(40, 1, 1, OffsetDateTime.parse("2026-03-05T10:00Z").toEpochSecond(),
                OffsetDateTime.parse("2026-04-09T10:00Z").toEpochSecond(), null);
        // Check-in day and year-month come from the main trip's start and checkout from its end,
        // with the month unpadded; availability and order parameters are appended at the end.
        assertEquals("https://m.booking.com/searchresults?ss=x&checkin_monthday=5&checkin_year_month=2026-3"
                        + "&checkout_monthday=9&checkout_year_month=2026-4&do_availability_check=1&order=popularity",
                TripQueries.addBookingDates("https://m.booking.com/searchresults?ss=x", db));
        // A URL that is not the booking search is returned unchanged.
        assertEquals("https://example.com/a", TripQueries.addBookingDates("https://example.com/a", db));
    }

    @Test
    public void writesShipStopScheduleAndResyncMarks() {
        trip(50, 1, 1, FUTURE_START, FUTURE_END, null);
        trip(51, 1, 0, FUTURE_START, FUTURE_END, null);
        // Only the main voyage 50 gets ZUSERSHIPSTOPLAT set to -500; voyage 51 keeps null.
        TripQueries.resetShipStop(db);
        assertEquals(-500, intOf("SELECT ZUSERSHIPSTOPLAT FROM ZVOYAGE WHERE ZIDMTRIP=50"));
        assertEquals(0, intOf("SELECT ifnull(ZUSERSHIPSTOPLAT, 0) FROM ZVOYAGE WHERE ZIDMTRIP=51"));

        // An id of 0 marks the main voyage, here 50, as scheduled; an explicit id with false
        // clears the flag.
        TripQueries.updateScheduled(0, db, true);
        TripQueries.updateScheduled(51, db, false);
        assertEquals(1, intOf("SELECT ZISSCHEDULED FROM ZVOYAGE WHERE ZIDMTRIP=50"));
        assertEquals(0, intOf("SELECT ZISSCHEDULED FROM ZVOYAGE WHERE ZIDMTRIP=51"));

        TripQueries.updateUserUpdateTime(51, TravelRoles.ROLE_TRAVELER, db);
        // The stamp must be a current epoch-seconds value, not the 0 or -1 used elsewhere.
        assertTrue(intOf("SELECT ZUSERUPDATE FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=51") > 1_700_000_000);

        // The where clause limits the change to voyage 50: both stamps become -1, ZSHOULDUPDATE
        // becomes 1 and the main flag is cleared.
        TaggedHandler.markRoleRelationForUpdate(db.getDatabase(), "ZVOYAGEID=50");
        try (Cursor c = db.rawQuery("SELECT ZUSERUPDATE, ZTIMESTAMP, ZSHOULDUPDATE, ZISMAIN FROM ZTI_TRIPROLE_RELATION"
                + " WHERE ZVOYAGEID=50", null)) {
            c.moveToFirst();
            assertEquals("-1,-1,1,0", c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3));
        }
        assertEquals(0, intOf("SELECT ifnull(ZSHOULDUPDATE, 0) FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=51"));
    }

    @Test
    public void deleteVoyageRemovesRowsAndGuideFilesOrMarksForResync() {
        trip(60, 1, 1, FUTURE_START, FUTURE_END, null);
        trip(61, 1, 0, FUTURE_START, FUTURE_END, null);
        db.execSQL("INSERT INTO ZTI_DESTINATION (ZVOYAGEID, ZGUIDESKU) VALUES (60, 'lisbon'), (61, 'porto')");
        db.execSQL("INSERT INTO ZTI_TRANSPORT (ZVOYAGEID, ZTRANSPORT_TYPE, ZDEPARTURE_IATA, ZARRIVAL_IATA)"
                + " VALUES (60, 'Plane', 'CDG', 'LIS')");
        java.io.File guide = new java.io.File(app.storage.FileStorage.getInstance(RuntimeEnvironment.getApplication())
                .getGuideFolderPath("lisbon"));
        assertTrue(guide.mkdirs());
        // A cancelled callback makes deleteVoyage return false and leave the voyage row in place.
        app.sync.SyncCallback stopped = new app.sync.SyncCallback(null, 3);
        stopped.cancel();
        assertFalse(TripQueries.deleteVoyage(60, true, stopped, db));
        assertEquals(1, intOf("SELECT count(*) FROM ZVOYAGE WHERE ZIDMTRIP=60"));

        // With true as the second argument the voyage, its destinations and transports, and the
        // folder of its guide are all removed, while voyage 61's destination is left alone.
        assertTrue(TripQueries.deleteVoyage(60, true, new app.sync.SyncCallback(null, 3), db));
        assertEquals(0, intOf("SELECT count(*) FROM ZVOYAGE WHERE ZIDMTRIP=60"));
        assertEquals(0, intOf("SELECT count(*) FROM ZTI_DESTINATION WHERE ZVOYAGEID=60")
                + intOf("SELECT count(*) FROM ZTI_TRANSPORT WHERE ZVOYAGEID=60"));
        assertFalse(guide.exists());
        assertEquals(1, intOf("SELECT count(*) FROM ZTI_DESTINATION WHERE ZVOYAGEID=61"));

        db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZISMAIN=1 WHERE ZVOYAGEID=61");
        // With false, the main voyage 61 keeps its ZVOYAGE row and loses its destinations, and its
        // role row is marked for resync with -1 and 1.
        assertTrue(TripQueries.deleteVoyage(61, false, new app.sync.SyncCallback(null, 3), db));
        assertEquals(1, intOf("SELECT count(*) FROM ZVOYAGE WHERE ZIDMTRIP=61"));
        assertEquals(0, intOf("SELECT count(*) FROM ZTI_DESTINATION WHERE ZVOYAGEID=61"));
        assertEquals(-1, intOf("SELECT ZUSERUPDATE FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=61"));
        assertEquals(1, intOf("SELECT ZSHOULDUPDATE FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=61"));
    }

    /**
     * Closes the cursor it is given and lists each ZVOYAGE_ZNAME followed by a semicolon, so both
     * order and membership can be asserted in one string.
     */
    private static String names(Cursor cursor) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                out.append(c.getString(c.getColumnIndexOrThrow("ZVOYAGE_ZNAME"))).append(';');
            }
        }
        return out.toString();
    }

    @Test
    public void listsCurrentPastAndOtherRoleTripsInOrder() {
        // Trip 84 starts one day before trip 80, trip 81 ends up with null dates, trip 82 is past,
        // and trip 83 has role id 6.
        trip(80, 1, 0, FUTURE_START, FUTURE_END, null);
        trip(81, 1, 0, 0, 0, null);
        trip(82, 1, 0, PAST_START, PAST_END, null);
        trip(83, 6, 0, FUTURE_START, FUTURE_END, null);
        trip(84, 2, 0, FUTURE_START - 86_400, FUTURE_END, null);
        db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZSTARTDATE=NULL, ZENDDATE=NULL WHERE ZVOYAGEID=81");
        // Current trips are ordered by start date with the undated trip last; the role-6 trip
        // appears in neither the current nor the past list.
        assertEquals("Trip 84;Trip 80;Trip 81;", names(TripQueries.queryActiveTripRoles(true, db)));
        assertEquals("Trip 82;", names(TripQueries.queryActiveTripRoles(false, db)));
        // The role-6 trip is listed only by the other-roles query.
        assertEquals("Trip 83;", names(TripQueries.queryOtherTripRoles(false, db)));
        try (Cursor flags = TripQueries.queryTripListFlags(db)) {
            assertTrue(flags.moveToFirst());
            // The flag columns read 82, 83 and 83, the ids of the past trip and of the role-6
            // trip, not 0 or 1.
            assertEquals("82,83,83", flags.getInt(flags.getColumnIndexOrThrow("ZPASTRIP")) + ","
                    + flags.getInt(flags.getColumnIndexOrThrow("ZHASMYTRAVELERS")) + ","
                    + flags.getInt(flags.getColumnIndexOrThrow("ZHASAPPOVER")));
        }
    }

    @Test
    public void savesTripFromServerJsonAndReadsItBack() throws Exception {
        trip(70, 1, 1, 0, 0, null);
        org.json.JSONObject json = new org.json.JSONObject("{\"name\":\"Azores\",\"start_date\":\"2026-06-01\","
                + "\"end_date\":\"2026-06-10\",\"booking_status\":\"pending\",\"identifier\":\"abc-1\","
                + "\"menu_items\":[{\"url\":\"https://Menu.example/x\"}]}");
        // Writes name, dates, status, identifier and menu items from the server JSON into the
        // existing main voyage 70.
        TripQueries.writeVoyage(70, TravelRoles.ROLE_TRAVELER, json, new android.content.ContentValues(), db);

        assertEquals("Azores", TripQueries.getMainVoyageName(db));
        assertEquals("abc-1", TripQueries.getMainVoyageJson(db).optString("identifier"));
        java.time.LocalDateTime[] dates = TripQueries.getMainTripDates(db);
        // Date-only strings are read back as midnight on that day.
        assertEquals(java.time.LocalDateTime.parse("2026-06-01T00:00"), dates[0]);
        assertEquals(java.time.LocalDateTime.parse("2026-06-10T00:00"), dates[1]);
        // The menu URL matches regardless of case; a different path does not match.
        assertTrue(TripQueries.hasMenuItemUrl("https://menu.example/X", db));
        assertFalse(TripQueries.hasMenuItemUrl("https://menu.example/y", db));
        assertTrue(TripQueries.isMainTripRestricted(true, db));
        try (Cursor c = db.rawQuery("SELECT ZJSON FROM ZVOYAGE WHERE ZIDMTRIP=70", null)) {
            c.moveToFirst();
            // The stored ZJSON is encrypted, so the plain identifier must not appear in it.
            assertFalse(c.getString(0).contains("abc-1"));
        }
    }

    @Test
    public void buildsTripFromServerItemAndReadsTypeAndGroup() throws Exception {
        org.json.JSONObject item = new org.json.JSONObject("{\"id\":90,\"name\":\"Crete\",\"travel_header_url\":\"https://h/x.jpg\","
                + "\"booking_status\":\"confirmed\",\"travelers\":\"Ann, Bob\"}");
        app.trip.model.TripInfo trip = TripQueries.buildTripFromJson(item, RuntimeEnvironment.getApplication());
        assertEquals(90, trip.id);
        assertEquals("Crete", trip.name);
        assertEquals("https://h/x.jpg", trip.travelHeaderUrl);
        assertEquals("confirmed", trip.bookingStatus);
        // A missing creator id becomes -1, and travelers are stored encrypted, so the plain names
        // never appear.
        assertEquals(-1, trip.creatorId);
        assertEquals("Ann, Bob", ColumnCipher.get(RuntimeEnvironment.getApplication()).decrypt(trip.travelers));
        assertFalse(trip.travelers.contains("Ann"));

        assertEquals(-1, TripQueries.getGroupId(item));
        // Without group_infos the group id is -1; otherwise it is taken from the first entry.
        assertEquals(4, TripQueries.getGroupId(new org.json.JSONObject("{\"group_infos\":[{\"group_id\":4},{\"group_id\":5}]}")));
        trip(91, 1, 0, 0, 0, null);
        db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZTRAVELTYPE=-1 WHERE ZVOYAGEID=91");
        // A stored travel type of -1 is read back as 1.
        assertEquals(1, TripQueries.getTravelType(91, db));
        assertTrue(TripQueries.voyageExists(91, db));
        assertFalse(TripQueries.voyageExists(92, db));
    }

    @Test
    public void buildsTripRowInfoFromListRow() {
        trip(100, 1, 0, FUTURE_START, FUTURE_END, "pending");
        db.execSQL("UPDATE ZVOYAGE SET ZJSON=? WHERE ZIDMTRIP=100", new Object[]{ColumnCipher.get(RuntimeEnvironment.getApplication())
                .encrypt("{\"user_can_online_check_in\":true,\"creator_id\":12}")});
        try (Cursor c = TripQueries.queryActiveTripRoles(true, db)) {
            assertTrue(c.moveToFirst());
            app.trip.model.TripInfo info = TripQueries.buildTripInfo(c, RuntimeEnvironment.getApplication());
            assertEquals(100, info.voyageId);
            // Role id 1 is named "traveler"; the role's start date is the first of the role dates.
            assertEquals("traveler", info.roleName);
            assertEquals(java.time.Instant.ofEpochSecond(FUTURE_START), info.roleDates[0].toInstant());
            // The pending status makes the row read-only, and editing is off for this row with
            // creator_id 12.
            assertTrue(info.readOnly);
            assertFalse(info.canEdit);
        }
    }

    @Test
    public void openingTripMakesItMainOffTheMainThread() throws Exception {
        trip(10, 1, 1, FUTURE_START, FUTURE_END, null);
        trip(11, 4, 0, FUTURE_START, FUTURE_END, null);
        androidx.fragment.app.FragmentActivity activity = org.robolectric.Robolectric
                .buildActivity(com.velbevik.view.container.GuidesActivity.class).setup().get();
        // With 0 as the last argument opening trip 11 changes nothing, so voyage 10 stays main.
        TripQueries.notifyTripOpened(11, activity, 0);
        assertEquals(10, TripQueries.getMainVoyageId(db));

        TripQueries.notifyTripOpened(11, activity, 10);
        // With 10 the switch runs off the main thread: Db.await polls until voyage 11 is main and
        // the loading indicator fragment has been removed.
        assertTrue(Db.await(() -> TripQueries.getMainVoyageId(db) == 11
                && activity.getSupportFragmentManager().findFragmentByTag(app.loading.LoadingIndicator.TAG) == null));
        assertEquals(TravelRoles.ROLE_PRINCIPAL, TripQueries.getMainTripRole(db));
    }
}
