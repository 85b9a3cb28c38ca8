/*
 * Tests the queries that read the main trip's visits. The fixture gives trip 7 a main role 1, adds
 * a POI with mtrip id 101 and share id 201 named Munch, and translates it into the app's current
 * language. Two visits, on days 2 and 3, are linked to that role. The tests read the translated
 * place name through AppHelper, the first-day headers as DayHeader entries, the joined cruise
 * dates, the visit reminders and the main-screen visits in item order.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.SparseArray;

import com.velbevik.dao.model.container.travel.TravelItemType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util4.AppHelper;
import app.util5.SqlDatabase;
import days.DayHeader;
import settings.AppSettings;
import testsupport.Db;

/** Trips: visit names, first-day headers and cruise dates of the main trip. */
@RunWith(RobolectricTestRunner.class)
public class TripVisitRowsTest {
    /**
     * Recreated in setUp for each test.
     */
    private SqlDatabase db;

    @Before
    public void setUp() {
        db = Db.fresh();
        // The translation row uses the language code AppSettings reports for the test context, so
        // the lookups match it.
        String lang = AppSettings.getLanguageCode(db.getContext());
        db.execSQL("insert into ZVOYAGE (ZIDMTRIP, ZNAME) values (7, 'Trip')");
        db.execSQL("insert into ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN, ZTRAVELTYPE, ZSTARTDATE, ZENDDATE)"
                + " values (7, 1, 1, 1, 1000, 5000)");
        db.execSQL("insert into ZPOI (Z_PK, ZIDMTRIP, ZIDSHARE, ZNAME) values (1, 101, 201, 'Munch')");
        db.execSQL("insert into ZTRANSLATION (ZMODELTYPE, ZLANGUAGE, ZMODELID, ZMODELIDSHARE, ZNAME) values ('poi', ?, 101, 201, 'Munchmuseet')",
                new Object[]{lang});
        // Visit 5 falls on day 2 with ZORDERINPERIOD 0; visit 6 falls on day 3 with ZORDERINPERIOD
        // 1.
        db.execSQL("insert into ZVISIT (Z_PK, ZPOI, ZPOIIDSHARE, ZDAYNUMBER, ZORDERINPERIOD, ZPERIODTYPE) values (5, 101, 201, 2, 0, 0), (6, 101, 201, 3, 1, 0)");
        db.execSQL("insert into ZTI_VISIT_RELATION (ZVOYAGEID, ZTRIPROLEID, ZVISITPK) values (7, 1, 5), (7, 1, 6)");
    }

    @Test
    public void mainTripVisitPlaceNameIsTranslated() {
        // A lookup by share id 201 returns the translated name. An unknown share id or 0 gives
        // null.
        assertEquals("Munchmuseet", AppHelper.queryMainTripRole(201, db));
        assertNull(AppHelper.queryMainTripRole(999, db));
        assertNull(AppHelper.queryMainTripRole(0, db));
    }

    @Test
    public void firstVisitOfEachDayGivesTheDayHeader() {
        // Only day 2, which holds the order-0 visit 5, gets an entry. Its defaultTitle is the ZPOI
        // name and its customTitle is the translation.
        SparseArray<DayHeader> days = TripQueries.readFirstDayVisits(db);
        assertEquals(1, days.size());
        assertEquals("Munch", days.get(2).defaultTitle);
        assertEquals("Munchmuseet", days.get(2).customTitle);
    }

    @Test
    public void cruiseDatesAreJoinedOrMinusOne() {
        // Cruise 60 is linked under the CRUISE type id.
        db.execSQL("insert into ZTI_CRUISE (ZID, ZSTARTDATE, ZENDDATE) values (60, 1100, 4900)");
        db.execSQL("insert into ZTI_RELATION (ZVOYAGEID, ZTRIPROLEID, ZTRIPTYPEID, ZTRIPITEMID) values (7, 1, "
                + TravelItemType.CRUISE.id + ", 60)");
        // This query belongs to the TripQueries in app.trip.query. It joins start and end as
        // "1100---###---4900" in ZDS_CRUISE_START_DATE. For id 0 it still returns a row, holding
        // "-1".
        try (Cursor cursor = app.trip.query.TripQueries.queryCruiseDates(60, db)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("1100---###---4900", cursor.getString(cursor.getColumnIndexOrThrow("ZDS_CRUISE_START_DATE")));
        }
        try (Cursor cursor = app.trip.query.TripQueries.queryCruiseDates(0, db)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("-1", cursor.getString(cursor.getColumnIndexOrThrow("ZDS_CRUISE_START_DATE")));
        }
    }

    @Test
    public void remindersListTimedVisitsWithAReminderInTheDestinationDays() {
        // ZMAINTRIP 88 points at the ZTRIP row whose share id is 88, Z_PK 9. Both visits belong to
        // trip 9 and start at 09:00, but only visit 5 has a reminder.
        db.execSQL("update ZVOYAGE set ZMAINTRIP=88");
        db.execSQL("insert into ZTRIP (Z_PK, ZIDSHARE, ZSTARTDATE) values (9, 88, 1000)");
        db.execSQL("update ZVISIT set ZTRIP=9, ZSTART_TIME='09:00'");
        db.execSQL("update ZVISIT set ZREMINDER='15' where Z_PK=5");
        // The destination covers epoch seconds 0 to 3 × 86400, starting at day number 1.
        db.execSQL("insert into ZTI_DESTINATION (ZID, ZDAYNUMBER, ZSTARTDATE, ZENDDATE) values (30, 1, 0, " + 3 * 86400 + ")");
        db.execSQL("insert into ZTI_RELATION (ZVOYAGEID, ZTRIPROLEID, ZTRIPTYPEID, ZTRIPITEMID) values (7, 1, "
                + TravelItemType.DESTINATION.id + ", 30)");
        try (Cursor cursor = TripQueries.queryVisitReminders(db)) {
            // Visit 6 has no reminder, so visit 5 is the only row, and it is reported with
            // NUMBER_DAY 3.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(5, cursor.getInt(cursor.getColumnIndexOrThrow("ZVISIT_Z_PK")));
            assertEquals(3, cursor.getInt(cursor.getColumnIndexOrThrow("NUMBER_DAY")));
        }
    }

    @Test
    public void mainScreenVisitsFollowTheItemOrder() {
        db.execSQL("update ZVOYAGE set ZMAINTRIP=0");
        db.execSQL("insert into ZPOI (Z_PK, ZIDMTRIP, ZIDSHARE, ZNAME) values (2, 102, 202, 'Opera')");
        // Item 71, for Opera, is inserted and related before item 70. The cursor lists Opera
        // first, so the order does not follow ascending ZID.
        db.execSQL("insert into ZTI_MAINSCREENVISIT (ZID, ZPOIIDMTRIP, ZPOIIDSHARE, ZDAYDESTINATION) values (71, 102, 202, 1), (70, 101, 201, 1)");
        for (int id : new int[]{71, 70}) {
            db.execSQL("insert into ZTI_RELATION (ZVOYAGEID, ZTRIPROLEID, ZTRIPTYPEID, ZTRIPITEMID) values (7, 1, "
                    + TravelItemType.MAIN_SCREEN_VISIT.id + ", " + id + ")");
        }
        try (Cursor cursor = TripQueries.queryMainScreenVisits(db)) {
            assertEquals(2, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // _id is the ZPOI Z_PK, 2 for Opera, and max_day reflects ZDAYDESTINATION 1.
            assertEquals(2, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("max_day")));
            assertTrue(cursor.moveToNext());
            assertEquals(101, cursor.getInt(cursor.getColumnIndexOrThrow("ZA_ZIDMTRIP")));
        }
    }
}
