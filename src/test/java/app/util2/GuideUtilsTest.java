/*
 * Runs GuideUtils' guide queries against a freshly reset database seeded with one selected guide,
 * its city, two active subjects and their subject configuration. Helpers insert points of interest
 * into that city and read single values back, so each test adds only the rows it needs and
 * compares results as compact strings or counts. The tests cover the bookkeeping of excluded
 * points of interest, tour and tag queries for a place, and the failure code of a weather request
 * for an invalid position.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import app.trip.query.TripQueries;
import app.util4.AppHelper;
import app.util5.SqlDatabase;
import fetch.FetchResult;
import testsupport.Db;
import weather.WeatherType;
import weatherlocation.WeatherLocation;
import weatherquery.WeatherArgs;

/**
 * setUp calls Db.fresh() before seeding, so every test begins from the same guide, city and
 * subject rows.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideUtilsTest {
    private SqlDatabase db;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        db = Db.fresh();
        // Guide "oslo" (10) with city 100; subject 50 (museums) and 60 (tours) in its subject conf 5.
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZISSELECTED, ZSKU, ZSUBJECTCONF, ZTAGCONF) values (10, 1, 'oslo', 5, 7)");
        db.execSQL("insert into ZCITY (ZIDMTRIP, ZGUIDE) values (100, 10)");
        db.execSQL("insert into ZSUBJECT (ZIDMTRIP, ZTYPE, ZISACTIVE) values (50, 'museum', 1), (60, 'tour', 1)");
        db.execSQL("insert into ZSUBJECTCONFITEM (ZSUBJECT, ZSUBJECTCONF) values (50, 5), (60, 5)");
    }

    /**
     * Every point of interest is active, in city 100 and has share id 0; only the subject,
     * category, hidden flag and name vary.
     */
    private void poi(int id, int subject, int category, int hidden, String name) {
        db.execSQL("insert into ZPOI (ZIDMTRIP, ZCITY, ZSUBJECT, ZCATEGORY, ZISACTIVE, ZHIDDEN, ZIDSHARE, ZNAME)"
                + " values (?, 100, ?, ?, 1, ?, 0, ?)", new Object[]{id, subject, category, hidden, name});
    }

    /**
     * Returns the first column of the first row as text, which lets a group_concat query compare a
     * whole table in one string.
     */
    private String column(String sql) {
        return DatabaseUtils.stringForQuery(db.getDatabase(), sql, null);
    }

    @Test
    public void excludedPoisAreRestoredThenReplaced() throws Exception {
        db.execSQL("insert into ZSUBJECTCONFCATEGORYITEM (ZSUBJECTCONF, ZCATEGORY) values (5, 1)");
        poi(1, 50, 1, 1, "in conf");      // excluded earlier, category in the guide: shown again
        poi(2, 50, 9, 0, "out of conf");  // excluded earlier, category not in the guide: hidden
        poi(3, 50, 1, 1, "not excluded");
        // Only points 1 and 2 are recorded as excluded for guide 10; point 3 is hidden without
        // being excluded, so it must stay hidden.
        db.execSQL("insert into ZEXCLUDEDPOI (ZGUIDEID, ZPOIID) values (10, 1), (10, 2)");

        // collectGuideIds maps known SKUs to guide ids and leaves out unknown ones; the map is the
        // pair's second value.
        Map<?, ?> skus = (Map<?, ?>) GuideUtils.collectGuideIds(Arrays.asList("oslo", "rome").iterator(), () -> true, db).second;
        assertEquals(Integer.valueOf(10), skus.get("oslo"));
        assertFalse(skus.containsKey("rome"));

        // The previously excluded points are restored first: point 1 is shown again because its
        // category is in the configuration, and point 2 stays hidden. The exclusion rows are then
        // replaced with 4 and 5. The string "5" is stored like a number, and the unknown guide
        // rome adds no rows.
        GuideUtils.saveExcludedPois(() -> true, new JSONObject().put("oslo", new JSONArray().put(4).put("5"))
                .put("rome", new JSONArray().put(6)), db);
        assertEquals("1:0,2:1,3:1", column("select group_concat(ZIDMTRIP || ':' || ZHIDDEN) from (select * from ZPOI order by ZIDMTRIP)"));
        assertEquals("10:4,10:5", column("select group_concat(ZGUIDEID || ':' || ZPOIID) from (select * from ZEXCLUDEDPOI order by ZPOIID)"));

        // restoreExcludedPois takes the guide id as text and clears that guide's exclusion rows.
        GuideUtils.restoreExcludedPois("10", db);
        assertEquals("0", column("select count(*) from ZEXCLUDEDPOI"));
    }

    @Test
    public void toursOfAPlaceAndTheirTags() {
        poi(1, 50, 1, 0, "Museum");
        poi(2, 60, 1, 0, "Walk");
        // The tour point 2 is related to the museum point 1, so it is the one tour returned for
        // the museum.
        db.execSQL("insert into ZPOIRELATION (ZFROMPOI, ZTOPOI) values (2, 1)");
        // Point 2 has tags 202 and 69 but only 202 is in the guide's tag configuration; the first
        // row of queryTourTags is expected to be the other tag, Walking with id 69.
        db.execSQL("insert into ZMODELTAG (ZMODELID, ZMODELIDSHARE, ZMODELTYPE, ZTAG) values (2, 0, 'poi', 202), (2, 0, 'poi', 69)");
        db.execSQL("insert into ZTAGCONFITEM (ZTAGCONF, ZTAG) values (7, 202)");
        db.execSQL("insert into ZTAG (ZIDMTRIP, ZISSELECTED, ZNAME) values (202, 1, 'Tours'), (69, 1, 'Walking')");
        db.execSQL("insert into ZANCILLARY (ZIDMTRIP, ZISACTIVE) values (4, 1)");

        try (Cursor tours = GuideUtils.queryToursForPoi(1, "name", "", true, db)) {
            assertEquals(1, tours.getCount());
            tours.moveToFirst();
            assertEquals("Walk", tours.getString(tours.getColumnIndexOrThrow("ZA_NAME")));
        }
        try (Cursor tours = TripQueries.querySubjectPois(50, null, null, db)) {
            assertEquals(1, tours.getCount());
        }
        try (Cursor tags = AppHelper.queryTourTags(50, db)) {
            assertTrue(tags.moveToFirst());
            assertEquals("Walking", tags.getString(0));
            assertEquals(69, tags.getInt(1));
        }
        // Both active subjects of the guide's configuration are counted.
        try (Cursor subjects = TripQueries.querySubjectIds("oslo", true, db)) {
            assertEquals(2, subjects.getCount());
        }
    }

    @Test
    public void weatherForAnInvalidPlaceFailsWithCode8() {
        // The position (95, 10) counts as invalid, so the result must carry code 8 with success
        // false.
        FetchResult result = GuideUtils.buildWeatherRequest(new WeatherArgs(WeatherType.CURRENT_CONDITIONS, "en",
                new WeatherLocation(95, 10)));
        assertEquals(8, result.code);
        assertFalse(result.success);
    }
}
