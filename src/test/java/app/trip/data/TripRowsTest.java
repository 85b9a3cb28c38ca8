/*
 * Exercises TripQueries against a fresh database, seeded so that trip 7 has a main role 1 spanning
 * epoch seconds 1000 to 5000. Flights are written through insertTripsItem and linked to the trip
 * through ZTI_RELATION. They are then read back as raw columns, as merged JSON with user info, as
 * ordered ids, as a layover expiration and as VCC segments. Other tests read a destination row by
 * id, list user POIs joined through subject and share relations, and build the one-row visit
 * schedule cursor.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.model.container.travel.TravelItemType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import app.util.MapAppUtils;
import app.util5.SqlDatabase;
import testsupport.Db;

/** Trips: transport/flight/destination rows, stored trip items and user POIs of app.trip.data.TripQueries. */
@RunWith(RobolectricTestRunner.class)
public class TripRowsTest {
    /**
     * Recreated in setUp, so rows inserted by one test never reach another.
     */
    private SqlDatabase db;

    @Before
    public void setUp() {
        db = Db.fresh();
        db.execSQL("insert into ZVOYAGE (ZIDMTRIP, ZNAME) values (7, 'Trip')");
        // Role 1 is the main role of trip 7, starting at 1000 and ending at 5000. The layover
        // fallback test builds its expected value on that start of 1000.
        db.execSQL("insert into ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN, ZTRAVELTYPE, ZSTARTDATE, ZENDDATE)"
                + " values (7, 1, 1, 1, 1000, 5000)");
    }

    /**
     * Links an item to trip 7 and role 1 under the type's id. Queries that join through
     * ZTI_RELATION see only items linked this way.
     */
    private void relate(int itemId, TravelItemType type) {
        db.execSQL("insert into ZTI_RELATION (ZVOYAGEID, ZTRIPROLEID, ZTRIPTYPEID, ZTRIPITEMID) values (7, 1, "
                + type.id + ", " + itemId + ")");
    }

    /** Stores a flight through insertTripsItem with the given dates and airports. */
    private void storeFlight(int id, String start, String end, String from, String to, int vcc) throws Exception {
        // The flight columns travel in ContentValues. The creator id 5 and position 3 travel in
        // the first JSON, and the start and end dates travel as ISO strings with offsets in the
        // second.
        ContentValues values = new ContentValues();
        values.put("ZTRANSPORT_TYPE", "Plane");
        values.put("ZDEPARTURE_IATA", from);
        values.put("ZARRIVAL_IATA", to);
        values.put("ZDEPARTURE_CITY", from);
        values.put("ZARRIVAL_CITY", to);
        values.put("ZHASVC", vcc);
        // These two dates bound the trip days. A flight starting on March 3 is stored with
        // ZDAYNUMBER 2, two days after March 1.
        LocalDateTime[] cities = {LocalDateTime.of(2026, 3, 1, 0, 0), LocalDateTime.of(2026, 3, 9, 0, 0)};
        TripQueries.insertTripsItem(true, 7, id, cities, new JSONObject("{\"creator_id\":5,\"position\":3}"),
                new JSONObject().put("start_date", start).put("end_date", end), "ZTI_TRANSPORT", values, db);
        // The relation is written after the insert so the new row becomes visible to the
        // relation-joined queries.
        relate(id, TravelItemType.TRANSPORT);
    }

    @Test
    public void transportRowsAreStoredAndReadBack() throws Exception {
        // Only the outbound flight has ZHASVC 1. The return flight lands at OSL, the airport the
        // first flight departs from.
        storeFlight(50, "2026-03-03T08:00:00+00:00", "2026-03-03T16:00:00+00:00", "OSL", "JFK", 1);
        storeFlight(51, "2026-03-08T18:00:00+00:00", "2026-03-09T07:00:00+00:00", "JFK", "OSL", 0);

        // insertTripsItem: dates, day number and day destination, encrypted ZDATA
        Cursor row = db.rawQuery("select zstartdate, ZDAYNUMBER, ZDAYDESTINATION, ZSERVER_POSITION, ZDATA from ZTI_TRANSPORT where zid=50", null);
        assertTrue(row.moveToFirst());
        // zstartdate holds epoch seconds for 08:00 UTC. ZSERVER_POSITION takes position 3 from the
        // JSON, and the stored ZDATA must not contain the creator_id key in readable form.
        assertEquals(OffsetDateTime.of(2026, 3, 3, 8, 0, 0, 0, ZoneOffset.UTC).toEpochSecond(), row.getLong(0));
        assertEquals(2, row.getInt(1));
        assertEquals(3, row.getInt(2));
        assertEquals(3, row.getInt(3));
        assertTrue(!row.getString(4).contains("creator_id"));
        row.close();

        // The user info for item 50 under role 1 and type id 2 is stored encrypted.
        // readVoyageJsonFromId exposes creator 5 as hk_and_creator_id and the decrypted object
        // under user_infos.
        db.execSQL("insert into ZTI_USER_INFO (ZTRAVELID, ZTRIPITEMID, ZTRIPROLEID, ZTRIPTYPEID, ZDATA) values (7, 50, 1, 2, ?)",
                new Object[]{MapAppUtils.encryptString(db.getContext(), "{\"seat\":\"12A\"}")});
        JSONObject json = TripQueries.readVoyageJsonFromId(50, TravelItemType.TRANSPORT, db);
        assertEquals(5, json.getInt("hk_and_creator_id"));
        assertEquals("12A", json.getJSONObject("user_infos").getString("seat"));
        // no user-info row for the role: no row, empty JSON
        assertEquals(0, TripQueries.readVoyageJsonFromId(51, TravelItemType.TRANSPORT, db).length());

        // Ids are gathered in the order the cursor returns them: 50 first, then 51.
        List<Integer> ids = new ArrayList<>();
        try (Cursor cursor = TripQueries.queryTransportIds(7, db)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        assertEquals(List.of(50, 51), ids);

        // the return flight lands at the first departure airport: its end plus one hour
        assertEquals(OffsetDateTime.of(2026, 3, 9, 8, 0, 0, 0, ZoneOffset.UTC).toInstant(),
                TripQueries.readLayoverExpirationTime(db).toInstant());

        // Only flight 50 has ZHASVC set, so there is a single segment, titled with its from and to
        // airports joined by " - ".
        try (Cursor cursor = TripQueries.queryVccSegments(db)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("OSL - JFK", TripQueries.readVccSegment(cursor).title);
        }
    }

    @Test
    public void layoverWithoutReturnFlightIsAWeekAfterTripStart() {
        // With no transport rows, the expiration is the role start plus one week: 1000 + 7 × 86400
        // = 605800 seconds.
        assertEquals(1000 + 7 * 86400L, TripQueries.readLayoverExpirationTime(db).toEpochSecond());
    }

    @Test
    public void destinationRowIsReadById() {
        // The result columns carry a ZTIDES_ prefix; ZGUIDENAME comes back as ZTIDES_ZNAME.
        db.execSQL("insert into ZTI_DESTINATION (ZID, ZGUIDENAME, ZNBDAYS, ZGUIDEID) values (30, 'Oslo', 4, 9)");
        try (Cursor cursor = TripQueries.queryDestination(30, db)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Oslo", cursor.getString(cursor.getColumnIndexOrThrow("ZTIDES_ZNAME")));
            assertEquals(9, cursor.getInt(cursor.getColumnIndexOrThrow("ZTIDES_ZGUIDEID")));
        }
    }

    @Test
    public void userPoisListActiveVisiblePoisInOrder() {
        // All three POIs share subject 3, and POI 3 is hidden. The share-44 relations list the
        // POIs in position order 103, 101, 102, and the hidden one is dropped, which leaves Munch
        // and then Opera.
        db.execSQL("insert into ZSUBJECT (ZIDMTRIP, ZSYMBOL, ZTYPE) values (3, 'sym', 'museum')");
        db.execSQL("insert into ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZSUBJECT, ZISACTIVE, ZHIDDEN) values (1, 101, 'Munch', 3, 1, 0)");
        db.execSQL("insert into ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZSUBJECT, ZISACTIVE, ZHIDDEN) values (2, 102, 'Opera', 3, 1, 0)");
        db.execSQL("insert into ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZSUBJECT, ZISACTIVE, ZHIDDEN) values (3, 103, 'Gone', 3, 1, 1)");
        db.execSQL("insert into ZUSER_POI_RELATIONS (ZPOI_ID_MTRIP_RELATION, ZPOI_SHARE_ID, ZPOSITION) values (102, 44, 2), (101, 44, 1), (103, 44, 0)");

        // Each row joins Z_PK, symbol, name, subject type, share id, ZIDMTRIP and a last field,
        // null here, with "##".
        assertEquals(List.of("1##sym##Munch##museum##44##101##null", "2##sym##Opera##museum##44##102##null"),
                TripQueries.readUserPoiRows(44, db));
        // With the minimal flag set, the cursor still holds both visible POIs.
        try (Cursor minimal = TripQueries.queryUserPois(44, db, true)) {
            assertEquals(2, minimal.getCount());
        }
        // Share id 0 gives null from both methods, while an unknown share id such as 45 gives an
        // empty list.
        assertNull(TripQueries.queryUserPois(0, db, false));
        assertNull(TripQueries.readUserPoiRows(0, db));
        assertTrue(TripQueries.readUserPoiRows(45, db).isEmpty());

        // visit schedule row: subject type read from the poi when no name is given
        Cursor matrix = TripQueries.buildMatrixCursor(1, 30, "", true, db);
        assertTrue(matrix.moveToFirst());
        assertEquals("museum", matrix.getString(1));
        assertEquals("dummy_for_has_picture", matrix.getString(3));
        Cursor named = TripQueries.buildMatrixCursor(99, 30, "Oslo", false, db);
        assertTrue(named.moveToFirst());
        assertEquals("Oslo", named.getString(1));
        assertEquals("", named.getString(3));
    }
}
