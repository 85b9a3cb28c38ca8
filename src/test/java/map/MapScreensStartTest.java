package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.acis.guides.R;
import com.velbevik.view.browse.list.guide.GuideBrowserListActivity;
import com.velbevik.view.browse.map.BaseGuideBrowserMapActivity;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.destination.agency.GuideYourAgencyActivity;
import com.velbevik.view.travel.destination.map.TripCruiseExplorerMapActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AuthHelper;
import app.util5.SqlDatabase;
import login.LoginFragment;
import testsupport.Db;
import testsupport.StubBackend;

/** The map screens and the agency screen, from the start (the launcher with a link). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreensStartTest {

    private SqlDatabase db;
    private stubs.server.StubServer server;
    private stubs.server.Store.User user;
    /**
     * Last intent taken from the started-activity queue; written by next and returned by start.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        db = Db.fresh();
        StubBackend.online(RuntimeEnvironment.getApplication());
        user = StubBackend.signIn(RuntimeEnvironment.getApplication(), "maps" + System.nanoTime() + "@example.com");
        // Group 5 is the group the cruise test later gives the user.
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZGROUPID, ZNAME) VALUES (77, 5, 'Oslo')");
    }

    /** Launches the start with the link; returns the screen it opened. */
    private Intent start(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<GuidesActivity> launcher = Robolectric.buildActivity(GuidesActivity.class, intent).setup();
        next(launcher.get());
        // Destroying the launcher lets a later start build a fresh one; the captured intent
        // survives in started.
        launcher.pause().stop().destroy();
        return started;
    }

    /** The screen the activity opened. */
    private Intent next(Activity from) throws Exception {
        // The field is written inside the condition because getNextStartedActivity consumes the
        // intent; Db.await returns false on timeout, which fails the assertion.
        assertTrue(Db.await(() -> (started = shadowOf(from).getNextStartedActivity()) != null));
        return started;
    }

    @Test
    public void exploreMapShowsTheMainDestinationsCentreAndFollowsTheMainTrip() throws Exception {
        // Norway is held first; Rome is then added by hand with its own destination centred at
        // 41.9, 12.5.
        StubBackend.holdTrip(user, "Norway");
        StubBackend.holdGuides();
        int rome = server.store().nextId();
        user.trips.add(rome);
        server.store().voyageInfo.put(rome, new JSONObject().put("id", rome).put("name", "Rome"));
        StubBackend.item(rome, "destinations", "{latitude:41.9,longitude:12.5,bounding_box:{minlatitude:41.8,maxlatitude:42,"
                + "minlongitude:12.4,maxlongitude:12.6,minzoom:12}}");
        // Opening Norway makes it the trip the explore map follows until Rome is opened.
        Activity trip = StubBackend.openTrip("Norway");
        Intent intent = start("mtrip://explore_map");
        assertEquals(ExploreMapActivity.class.getName(), intent.getComponent().getClassName());
        ExploreMapActivity map = Robolectric.buildActivity(ExploreMapActivity.class, intent).setup().get();
        FrameLayout layer = (FrameLayout) map.mapView.getParent();
        // Three children means the map view plus the two image layers checked for drawables below.
        assertTrue(Db.await(() -> layer.getChildCount() == 3));
        // Expected centre and zoom before any guide content has been downloaded.
        assertEquals(59.9139, map.mapView.getMapViewPosition().getMapPosition().geoPoint.latitude, 1e-9);
        assertEquals(10.7522, map.mapView.getMapViewPosition().getMapPosition().geoPoint.longitude, 1e-9);
        assertEquals(11, map.mapView.getMapViewPosition().getMapPosition().zoomLevel);
        assertNotNull(((ImageView) layer.getChildAt(1)).getDrawable());
        assertNotNull(((ImageView) layer.getChildAt(2)).getDrawable());
        View root = map.getWindow().getDecorView();
        // Draws the whole window into a bitmap the size of the decor view and writes it to
        // target/explore_map.png; nothing asserts on the file.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/explore_map.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // once the trip's first guide is opened (its content downloaded), the map shows the guide's box
        ListView rows = trip.findViewById(R.id.trip_destinations_list);
        assertTrue(Db.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        // Clicking the first row starts GuideActivity; building that activity starts the guide's
        // download.
        rows.performItemClick(null, 0, 0);
        Robolectric.buildActivity(GuideActivity.class, next(trip)).setup();
        // Waits until the oslo destination row reaches download status 10.
        assertTrue(Db.await(() -> count("select count(*) from ZTI_DESTINATION where ZGUIDESKU='oslo' and ZDOWNLOADSTATUS=10") == 1));
        // Once the guide is downloaded, the link carries the guide's box centre, 59.95, instead of
        // the earlier 59.9139.
        assertEquals(59.95, start("mtrip://explore_map").getDoubleExtra("center_latitude_key", 0), 1e-9);
        StubBackend.openTrip("Rome");
        // After Rome becomes the open trip, the centre follows its destination at 41.9.
        assertEquals(41.9, start("mtrip://explore_map").getDoubleExtra("center_latitude_key", 0), 1e-9);
    }

    @Test
    public void cruiseExplorerShowsAPagePerStopAndFollowsTheSelectedStop() throws Exception {
        // the group's itinerary map comes with the login
        user.groupId = 5;
        user.ancillaries.put(new JSONObject("{id:9,type:'itinerary_map'}"));
        // Clearing the session makes GuidesActivity show the LoginFragment, so the ancillary
        // arrives through a real login.
        AuthHelper.clear(RuntimeEnvironment.getApplication());
        ActivityController<GuidesActivity> launcher = Robolectric.buildActivity(GuidesActivity.class).setup();
        // get() throws if no LoginFragment is hosted.
        LoginFragment login = (LoginFragment) launcher.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginFragment).findFirst().get();
        ((EditTextFrameLayout) login.form.loginInput).setTextValue(user.email);
        login.loginButton.performClick();
        assertTrue(Db.await(() -> login.form.passwordMode));
        ((EditTextFrameLayout) login.form.passwordInput).setTextValue("secret123");
        login.loginButton.performClick();
        // The itinerary-map ancillary is stored under group 5 once login completes.
        assertTrue(Db.await(() -> count("select count(*) from ZGROUPANCILLARY where ZGROUPID=5") == 1));
        // The launcher is destroyed so that start can build a new one.
        launcher.pause().stop().destroy();
        int fjords = StubBackend.holdTrip(user, "Fjords"); // six days, with a stop on the first, second, fourth and sixth
        server.store().voyageInfo.get(fjords).put("voyage_type", "cruise").put("end_date", "2026-03-08T00:00Z");
        // Days 3 to 8 give six cruise days; days 5 and 7 get no destination, so stops fall on
        // voyage days 1, 2, 4 and 6, each named Port plus its calendar day.
        for (int day = 3; day <= 8; day++) {
            StubBackend.item(fjords, "cruises", "{start_date:'2026-03-0" + day + "T08:00Z'}");
            if (day != 5 && day != 7) {
                StubBackend.item(fjords, "destinations", "{latitude:60,longitude:" + day + ",guide_name:'Port " + day
                        + "',start_date:'2026-03-0" + day + "T08:00Z'}");
            }
        }
        StubBackend.openTrip("Fjords");
        Intent intent = start("mtrip://explore_map");
        TripCruiseExplorerMapActivity cruise = Robolectric.buildActivity(TripCruiseExplorerMapActivity.class, intent).setup().get();
        ViewGroup layer = cruise.findViewById(R.id.cruise_layer);
        // Four pages, one per stop, and six layer children must both be present.
        assertTrue(Db.await(() -> cruise.adapter.getItemCount() == 4 && layer.getChildCount() == 6));
        int[] days = {1, 2, 4, 6};
        for (int page = 0; page < 4; page++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = cruise.adapter.onCreateViewHolder(cruise.viewPager, 0);
            cruise.adapter.onBindViewHolder(holder, page);
            // Each page shows the voyage day and the port, e.g. page 2: days[2] = 4, giving "Day
            // 4\nPort 6".
            assertEquals("Day " + days[page] + "\nPort " + (days[page] + 2), ((TextView) holder.itemView).getText().toString());
        }
        // Child 5, the last of the six, moves the pager to page 3, the last stop.
        layer.getChildAt(5).performClick();
        assertEquals(3, cruise.viewPager.getCurrentItem());
    }

    @Test
    public void guideMapShowsEveryGuideAndMovesThePagerToTheChosenOne() throws Exception {
        StubBackend.holdGuides();
        int norway = StubBackend.holdTrip(user, "Norway");
        StubBackend.item(norway, "destinations", "{guide_sku:'tromso',guide_id:3,guide_name:'Tromso',latitude:69.65,longitude:18.96}");
        // Alta has no latitude or longitude, so it gets no marker.
        StubBackend.item(norway, "destinations", "{guide_sku:'alta',guide_id:4,guide_name:'Alta'}"); // no position: not on the map
        Activity trip = StubBackend.openTrip("Norway");
        ListView rows = trip.findViewById(R.id.trip_destinations_list);
        assertTrue(Db.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        rows.performItemClick(null, 0, 0);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, next(trip)).setup().get();
        guide.findViewById(R.id.guide_list_button).performClick();
        Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class, next(guide)).setup().get();
        shadowOf(list).clickMenuItem(R.id.guide_browser_map);
        BaseGuideBrowserMapActivity map = Robolectric.buildActivity(BaseGuideBrowserMapActivity.class, next(list)).setup().get();
        ViewGroup layer = map.findViewById(R.id.guide_browser_layer);
        // Five children, with the markers for pages 0 to 2 at children 2 to 4.
        assertTrue(Db.await(() -> layer.getChildCount() == 5));
        assertEquals(3, map.pager.getAdapter().getItemCount());
        // Walking from the last page down means every click changes the page, since the pager
        // starts on page 0.
        for (int page = 2; page >= 0; page--) {
            ImageView marker = (ImageView) layer.getChildAt(2 + page);
            // Each marker, at its drawable's intrinsic size, must lie wholly inside the layer.
            assertTrue(marker.getX() >= 0 && marker.getX() + marker.getDrawable().getIntrinsicWidth() <= layer.getWidth()
                    && marker.getY() >= 0 && marker.getY() + marker.getDrawable().getIntrinsicHeight() <= layer.getHeight());
            marker.performClick();
            assertEquals(page, map.pager.getCurrentItem());
        }
        // A marker click also fills the bubble image.
        assertNotNull(map.bubble.getDrawable());
        map.pager.setCurrentItem(2); // the user's swipe
        // swipedPage records the page that setCurrentItem moved to.
        assertEquals(2, map.swipedPage);
    }

    @Test
    public void agencyLinkOpensTheAgencyScreenFromTheManifest() throws Exception {
        Intent intent = start("mtrip://agency_info");
        assertEquals(GuideYourAgencyActivity.class.getName(), intent.getComponent().getClassName());
        // A non-null resolve shows the manifest declares an activity matching the link's intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        Activity agency = Robolectric.buildActivity(GuideYourAgencyActivity.class, intent).setup().get();
        // Searches the agency window for a text view showing the My_agency string.
        assertTrue(shows(agency.getWindow().getDecorView(), agency.getString(R.string.My_agency)));
    }

    /**
     * Returns the first column of the first row, or -1 if the query returns no rows.
     */
    private int count(String sql) {
        try (android.database.Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /**
     * Depth-first search; the loop condition includes the ViewGroup check, so leaf views end at
     * once with false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
