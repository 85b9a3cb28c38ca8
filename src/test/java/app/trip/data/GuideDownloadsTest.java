/*
 * Seeds main voyage 7 with two destinations: oslo (id 30, dates 1000-3000, status 10) and bergen
 * (id 31, dates 3000-5000, no status, progress 40). It then checks how TripQueries reads them
 * back: the current trip's guide list string and its parsing, the comma-separated package column,
 * the order of the downloaded-guides query, and a download reset by sku.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.model.container.travel.TravelItemType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util5.SqlDatabase;
import guides.GuideEntry;
import testsupport.Db;

/** Guides: downloaded guides, the main trip's guide list, packages and download reset of app.trip.data.TripQueries. */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadsTest {
    private SqlDatabase db;

    @Before
    public void setUp() {
        db = Db.fresh();
        db.execSQL("insert into ZVOYAGE (ZIDMTRIP, ZNAME) values (7, 'Trip')");
        db.execSQL("insert into ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN, ZTRAVELTYPE, ZSTARTDATE, ZENDDATE)"
                + " values (7, 1, 1, 1, 1000, 5000)");
        db.execSQL("insert into ZTI_DESTINATION (ZID, ZGUIDEID, ZGUIDESKU, ZGUIDENAME, ZSTARTDATE, ZENDDATE, ZDOWNLOADSTATUS, ZDOWNLOADPROGRESS, ZSKPKG)"
                + " values (31, 2, 'bergen', 'Bergen', 3000, 5000, null, 40, 'no_west,'),"
                + " (30, 1, 'oslo', 'Oslo', 1000, 3000, 10, 0, 'no_east,no_osl,')");
        // Links both destinations to voyage 7 and role 1 with the destination item type id.
        for (int id : new int[]{30, 31}) {
            db.execSQL("insert into ZTI_RELATION (ZVOYAGEID, ZTRIPROLEID, ZTRIPTYPEID, ZTRIPITEMID) values (7, 1, "
                    + TravelItemType.DESTINATION.id + ", " + id + ")");
        }
    }

    @Test
    public void mainTripGuideListIsParsedInDateOrder() {
        String list;
        // 2000 falls within the main role's 1000-5000 dates. The GUIDE_LIST column packs the
        // trip's destinations into one string.
        try (Cursor cursor = TripQueries.queryCurrentTripGuides(2000, db)) {
            assertTrue(cursor.moveToFirst());
            list = cursor.getString(cursor.getColumnIndexOrThrow("GUIDE_LIST"));
        }
        // The list is appended twice and followed by a malformed row, yet only two guides come
        // back, so repeats and unparsable rows add nothing. Oslo comes first because it starts
        // earlier.
        ArrayList<GuideEntry> guides = TripQueries.parseGuideList(list + "_#_" + list + "_#_bad---###---row");
        assertEquals(2, guides.size());
        assertEquals("oslo", guides.get(0).sku);
        assertEquals(30, guides.get(0).guideId);
        assertEquals(10, guides.get(0).downloadStatus);
        assertEquals("Bergen", guides.get(1).name);
        assertEquals(10, guides.get(1).downloadStatus); // null status reads as 10
        assertEquals(-1, guides.get(1).destinationId);
    }

    @Test
    public void destinationPackagesAreSplit() {
        // The trailing comma yields no empty last entry. An unknown destination gives an empty
        // list rather than null.
        assertEquals(List.of("no_east", "no_osl"), TripQueries.readDestinationPackages(30, db));
        assertTrue(TripQueries.readDestinationPackages(99, db).isEmpty());
    }

    @Test
    public void downloadedGuidesAndReset() {
        // Guide 4 has type app and does not appear among the downloaded guides. x_airport gets its
        // own destination row, 40, with status 10.
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZSKU, ZNAME, ZGUIDETYPE) values (1, 'oslo', 'Oslo', 'full'),"
                + " (2, 'bergen', 'Bergen', 'full'), (3, 'x_airport', 'Airport', 'full'), (4, 'app', 'App', 'app')");
        db.execSQL("insert into ZTI_DESTINATION (ZID, ZGUIDEID, ZGUIDESKU, ZDOWNLOADSTATUS) values (40, 3, 'x_airport', 10)");
        List<String> skus = new ArrayList<>();
        try (Cursor cursor = TripQueries.queryDownloadedGuides(db)) {
            while (cursor.moveToNext()) {
                skus.add(cursor.getString(cursor.getColumnIndexOrThrow("ZGUIDE_zsku")));
            }
        }
        // airports last, then higher progress first
        assertEquals(List.of("bergen", "oslo", "x_airport"), skus);

        // Resetting bergen writes status 1 and progress 0 on its destination alone; oslo's status
        // 10 is left as it was.
        TripQueries.resetDownloadStatus("bergen", db);
        assertEquals("1|0", DatabaseUtils.stringForQuery(db.getDatabase(),
                "select ZDOWNLOADSTATUS || '|' || ZDOWNLOADPROGRESS from ZTI_DESTINATION where ZID=31", null));
        assertEquals("10", DatabaseUtils.stringForQuery(db.getDatabase(),
                "select ZDOWNLOADSTATUS from ZTI_DESTINATION where ZID=30", null));
    }
}
