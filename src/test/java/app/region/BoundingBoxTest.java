/*
 * Exercises BoundingBox as a latitude/longitude rectangle: point tests, its centre, and conversion
 * to the box types of the two map SDKs. It also covers the static lookups that read boxes, cities,
 * trip destinations and main-city flags from the app's SQLite tables. Each test starts on an empty
 * database from Db.fresh. The lookup tests seed it through seedTrip, so that one guide box and two
 * destination boxes exist.
 */
package app.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.geo.GeoPoint;
import app.holder.VoyageDestination;
import app.util5.SqlDatabase;
import guide.GuideItem;
import settings.AppSettings;
import testsupport.Db;

@RunWith(RobolectricTestRunner.class)
public class BoundingBoxTest {
    private Context context;
    private SqlDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = Db.fresh();
    }

    @Test
    public void edgesCenterAndPoints() {
        // The arguments read as minimum and maximum latitude, then minimum and maximum longitude.
        // That makes the centre (15, 35) and (10, 30) the min corner.
        BoundingBox box = new BoundingBox(10, 20, 30, 40);
        assertTrue(box.contains(20, 40));
        assertFalse(box.contains(10, 35));
        assertFalse(box.contains(95, 35));
        assertTrue(box.containsPoint(new GeoPoint(15, 35)));
        assertFalse(box.containsPoint(null));
        Location onEdge = new Location("test");
        onEdge.setLatitude(10);
        onEdge.setLongitude(30);
        // A Location exactly on the min corner counts as inside; one degree past the maximum
        // longitude does not.
        assertTrue(box.containsLocation(onEdge));
        onEdge.setLongitude(41);
        assertFalse(box.containsLocation(onEdge));
        assertEquals(15, box.getCenter().latitude, 0);
        assertEquals(35, box.getCenter().longitude, 0);
        // Swapping the latitudes, so that the minimum exceeds the maximum, gives no centre at all.
        assertNull(new BoundingBox(20, 10, 30, 40).getCenter());
    }

    @Test
    public void convertsForMapSdks() {
        BoundingBox box = new BoundingBox(10, 20, 30, 40);
        // Top-left takes the maximum latitude with the minimum longitude (20, 30); bottom-right
        // takes the minimum latitude with the maximum longitude (10, 40).
        SKBoundingBox sk = box.toSKBoundingBox();
        assertEquals(20, sk.getTopLeft().getLatitude(), 0);
        assertEquals(30, sk.getTopLeft().getLongitude(), 0);
        assertEquals(10, sk.getBottomRight().getLatitude(), 0);
        assertEquals(40, sk.getBottomRight().getLongitude(), 0);
        LatLngBounds bounds = box.toLatLngBounds();
        assertEquals(10, bounds.southwest.latitude, 0);
        assertEquals(40, bounds.northeast.longitude, 0);

        SKCoordinate a = new SKCoordinate(5, -3), b = new SKCoordinate(-2, 8), c = new SKCoordinate(1, 1);
        // All three helpers must give the same box around a, b and c. The coordinates span 5 to -2
        // on the first axis and -3 to 8 on the second, so top-left is (5, -3) and bottom-right is
        // (-2, 8).
        for (SKBoundingBox around : new SKBoundingBox[]{BoundingBox.boundsOfList(new ArrayList<>(Arrays.asList(a, b, c))),
                BoundingBox.boundsOfArray(a, b, c), BoundingBox.boundsOfGuides(new ArrayList<>(Arrays.asList(
                        new GuideItem(a), new GuideItem(b), new GuideItem(c))))}) {
            assertEquals(5, around.getTopLeft().getLatitude(), 0);
            assertEquals(-3, around.getTopLeft().getLongitude(), 0);
            assertEquals(-2, around.getBottomRight().getLatitude(), 0);
            assertEquals(8, around.getBottomRight().getLongitude(), 0);
        }
    }

    /**
     * Guide 10 (sku oslo, selected) gets city 100 and a box over 59-60 by 10-11. Main voyage 77
     * gets current destination 300, which has two boxes, b_pkg and a_pkg, and a stored point with
     * radius 1000.
     */
    private void seedTrip() {
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZISSELECTED, ZSKU, ZNAME) values (10, 1, 'oslo', 'Oslo')");
        db.execSQL("insert into ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZNAME, ZPOSITION) values (100, 10, 1, 'Oslo', 1)");
        db.execSQL("insert into ZBOUNDINGBOX (ZMODELID, ZMODELTYPE, ZMINLATITUDE, ZMAXLATITUDE, ZMINLONGITUDE,"
                + " ZMAXLONGITUDE, ZMINZOOM, ZMAXZOOM, ZMAPPACKAGE) values (10, 'guide', 59, 60, 10, 11, 3.2, 17, 'pkg_oslo'),"
                + " (300, 'Destination', 40, 41, 2, 3, 1, 15, 'b_pkg'), (300, 'Destination', 40, 42, 2, 4, 1, 15, 'a_pkg')");
        db.execSQL("insert into ZVOYAGE (ZIDMTRIP) values (77)");
        db.execSQL("insert into ZTI_TRIPROLE_RELATION (ZISMAIN, ZVOYAGEID, ZTRIPROLEID, ZTRAVELTYPE, ZCURRENT_DESTINATIONID)"
                + " values (1, 77, 3, 2, 300)");
        db.execSQL("insert into ZTI_RELATION (ZVOYAGEID, ZTRIPROLEID, ZTRIPTYPEID, ZTRIPITEMID) values (77, 3, 1, 300)");
        db.execSQL("insert into ZTI_DESTINATION (ZID, ZGUIDESKU, ZLATITUDE, ZLONGITUDE, ZRADIUS) values (300, 'barcelona', 41.4, 2.17, 1000)");
    }

    @Test
    public void findsRegionsInTheDatabase() {
        seedTrip();
        BoundingBox oslo = BoundingBox.findAt(new GeoPoint(59.9, 10.7), db);
        assertEquals(100, oslo.cityId);
        assertEquals("pkg_oslo", oslo.mapPackage);
        // The stored minimum zoom of 3.2 is read back as 4, so it is rounded up.
        assertEquals(4, oslo.minZoom);
        assertTrue(oslo.isGuide);
        // The same guide row is found by point, by sku, as the selected guide and as the guide
        // fallback.
        assertEquals(oslo, BoundingBox.findBySku("oslo", db));
        assertEquals("pkg_oslo", BoundingBox.findSelected(db).mapPackage);
        assertEquals("pkg_oslo", BoundingBox.findGuideFallback(db).mapPackage);
        assertEquals("pkg_oslo", BoundingBox.findMapPackage("oslo", db));
        assertEquals("", BoundingBox.findMapPackage("", db));
        assertNull(BoundingBox.findBySku("rome", db));

        // Outside every guide box: the current destination's box, cached afterwards.
        BoundingBox current = BoundingBox.findAt(new GeoPoint(0.5, 0.5), db);
        // Of destination 300's two boxes, the a_pkg one is chosen. The assertSame below shows that
        // findCurrent hands back that same instance rather than a fresh read.
        assertEquals("a_pkg", current.mapPackage);
        assertSame(current, BoundingBox.findCurrent(db));
        // hasDestination matches any package among the destination's boxes, not only the one
        // chosen as current.
        assertTrue(BoundingBox.hasDestination(300, "b_pkg", db));
        assertFalse(BoundingBox.hasDestination(300, "c_pkg", db));
    }

    @Test
    public void findsDestinationNearAPoint() {
        seedTrip();
        // The query point is 0.005 degrees off in each axis, a few hundred metres, so it lies
        // within destination 300's radius of 1000. The travel type 2 comes from the main role
        // relation.
        VoyageDestination near = BoundingBox.findDestinationNear(41.405, 2.175, db);
        assertEquals("barcelona", near.guideSku);
        assertEquals(2, near.travelType);
        // When nothing matches, the result is an object with a null sku rather than null. A point
        // 0.1 degree of latitude away (about 11 km) misses, and so does latitude 91.
        assertNull(BoundingBox.findDestinationNear(41.5, 2.17, db).guideSku);
        assertNull(BoundingBox.findDestinationNear(91, 2.17, db).guideSku);
    }

    @Test
    public void marksAndClearsMainCity() {
        // Region type 1 has sku city and type 2 city_area. City 100 is guide 10's main city, and
        // areas 101 and 102 sit under it as parent region.
        db.execSQL("insert into ZREGIONTYPE (ZIDMTRIP, ZSKU) values (1, 'city'), (2, 'city_area')");
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZISSELECTED) values (10, 1)");
        db.execSQL("insert into ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZPARENTREGION, ZNAME, ZISMAIN) values"
                + " (100, 10, 1, 0, 'Oslo', 1), (101, 0, 2, 100, 'B-area', 0), (102, 0, 2, 100, 'A-area', 0)");
        // With no area marked, markMainCity marks 102.
        BoundingBox.markMainCity(10, "city_area", db);
        assertEquals("102", mainCities(" and ZIDMTRIP>100"));
        db.execSQL("update ZCITY set ZISMAIN = (ZIDMTRIP=101) where ZIDMTRIP>100");
        // Once 101 is already marked, it is kept rather than replaced by 102.
        BoundingBox.markMainCity(10, "city_area", db);
        assertEquals("101", mainCities(" and ZIDMTRIP>100"));

        AppSettings.prefs(context).edit().putBoolean("IS_FREE_GUIDE_V4", true).commit();
        // clearSelection drops the area marks, leaving only city 100, and stores IS_FREE_GUIDE_V4
        // as false. The read's default of true shows that a false value was written rather than
        // the key removed.
        BoundingBox.clearSelection(db);
        assertEquals("100", mainCities(""));
        assertFalse(AppSettings.prefs(context).getBoolean("IS_FREE_GUIDE_V4", true));
    }

    private String mainCities(String where) {
        // ifnull turns the null that group_concat gives for no rows into an empty string, so no
        // match compares as "".
        return DatabaseUtils.stringForQuery(db.getDatabase(),
                "select ifnull(group_concat(ZIDMTRIP), '') from ZCITY where ZISMAIN=1" + where, null);
    }
}
