/*
 * Robolectric tests that drive the guide screen from its start, against a stub backend that holds
 * a signed-in trip with two guides, Oslo and Bergen. Each test can reshape the stub store or the
 * device (location, camera features, network) before the screen opens. The helpers then step
 * through the app's own activities: openGuide taps a trip row, next catches and builds the started
 * activity, and tapRow, press and tap act on the shown views. Results are checked on the views, on
 * the stub store and on the local database through count. Many steps finish in the background, so
 * almost every check is wrapped in Db.await.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.more.search.MoreSearchPoiListActivity;
import com.velbevik.view.poi.items.pager.PoiPagerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.util5.SqlDatabase;
import poidetail.PoiDetailFragment;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;
import tripdialog.TripDialogFragment;

/** From the start with a synced trip holding two guides: the guide screen, its list, places and sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuideScreenStartTest {
    /**
     * Stub backend whose store the tests edit before the screen loads, and later read to see what
     * the app sent.
     */
    private StubServer server;
    private Application app;
    /**
     * Fresh local database for each test; count reads the app's tables from it.
     */
    private SqlDatabase db;
    private int trip;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        app = RuntimeEnvironment.getApplication();
        StubBackend.online(app);
        db = Db.fresh();
        server.store().excludedPois.clear();
        // The nanoTime suffix gives each test its own sign-in address; the Norway trip and both
        // guides are held before any screen opens.
        trip = StubBackend.holdTrip(StubBackend.signIn(app, "guide" + System.nanoTime() + "@mail.example"), "Norway");
        StubBackend.holdGuides();
        // Weather is known only for this one coordinate key, with temp 41.2 and "clear sky"; the
        // first test expects "clear sky, 41°F", and Bergen, which has no entry here, gets the
        // error text.
        server.store().weather.put("59.9139,10.7522", new JSONObject().put("main", new JSONObject().put("temp", 41.2))
                .put("weather", new JSONArray().put(new JSONObject().put("description", "clear sky"))));
    }

    /**
     * Waits for the activity the given one starts, checks its class by name, and builds the target
     * through its full lifecycle with that same intent so it sees the extras the app put there.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A one-slot array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        Intent[] intent = new Intent[1];
        assertTrue(Db.await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null));
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    private static void tapRow(Activity activity, int listId, int position) throws Exception {
        ListView list = activity.findViewById(listId);
        // Rows fill in asynchronously, so the click waits until the adapter has more rows than the
        // position; tapping row 1 needs a count of at least 2.
        assertTrue(Db.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > position));
        // The position doubles as the row id, and no row view is passed.
        list.performItemClick(null, position, position);
    }

    /** The trip screen from the start once the guides are on the device, then (after the step, if any) the guide of the row. */
    private GuideActivity openGuide(int row, Runnable beforeTap) throws Exception {
        Activity trip = StubBackend.openTrip("Norway");
        // The tap needs both guides stored locally first.
        Db.await(() -> count("select count(*) from ZGUIDE") == 2);
        // The optional step runs after the sync but before the tap, so the download the tap starts
        // sees the changed stub or network state.
        if (beforeTap != null) {
            beforeTap.run();
        }
        tapRow(trip, R.id.trip_destinations_list, row);
        return next(trip, GuideActivity.class);
    }

    /** The guide of the trip's first row, once its content is downloaded and its places listed. */
    private GuideActivity openFirstGuide() throws Exception {
        GuideActivity guide = openGuide(0, null);
        ListView places = guide.findViewById(R.id.guide_places);
        // A non-empty place list shows that the guide's content finished downloading.
        assertTrue(Db.await(() -> places.getCount() > 0));
        return guide;
    }

    private static GuideActivityFragment guide(FragmentActivity activity) {
        // Assumes the guide fragment is the first fragment in the activity's manager.
        return (GuideActivityFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static String text(Activity activity, int id) throws Exception {
        TextView view = activity.findViewById(id);
        // Fields are filled asynchronously; this waits for any text and then returns what is
        // shown.
        Db.await(() -> view.getText().length() > 0);
        return view.getText().toString();
    }

    private static Fragment child(Fragment parent, Class<?> type) throws Exception {
        Fragment[] found = new Fragment[1];
        // Returns the first child fragment of the given type once one appears, using the same
        // one-slot holder as next.
        Db.await(() -> (found[0] = parent.getChildFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null);
        return found[0];
    }

    @Test
    public void tripRowOpensTheGuideWhoseTopBarActs() throws Exception {
        GuideActivity activity = openFirstGuide();
        GuideActivityFragment fragment = guide(activity);
        assertEquals("Oslo", text(activity, R.id.guide_title));
        assertEquals("clear sky, 41°F", text(activity, R.id.guide_weather));
        View root = activity.getWindow().getDecorView();
        // The config qualifier is 360x640 dp at xhdpi (2x), which gives 720x1280 px; the decor
        // view is measured and laid out at that size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The rendered screen is written as a PNG under target, and the assertion below requires
        // the file to be non-empty.
        File png = new File("target/guide-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(activity.findViewById(R.id.favoriteBtn).isShown() && png.length() > 0);

        activity.findViewById(R.id.favoriteBtn).performClick();
        // A new controller for "oslo" reads the favorite state, so the check does not go through
        // the screen's own objects.
        assertTrue(new FavoriteController(app, "oslo").isFavorite());
        activity.findViewById(R.id.upgradeBtn).performClick();
        // In-app purchases are unavailable under the test, so the upgrade tap only shows a toast.
        assertEquals(app.getString(R.string.In_app_purchases_are_not_available), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.augmentedRealityBtn).performClick();
        // No camera features are set in this test, so the augmented reality tap shows the dialog
        // under "56200" carrying the no-camera message in its arguments.
        Db.await(() -> activity.getSupportFragmentManager().findFragmentByTag("56200") != null);
        assertTrue(String.valueOf(activity.getSupportFragmentManager().findFragmentByTag("56200").getArguments())
                .contains(app.getString(R.string.No_camera_available)));
        activity.findViewById(R.id.guide_trip_button).performClick();
        // The trip button shows TripDialogFragment as a child of the guide fragment; exactly one
        // of its views must show "Oslo".
        Fragment trip = child(fragment, TripDialogFragment.class);
        ArrayList<View> shown = new ArrayList<>();
        Db.await(() -> trip.getView() != null);
        trip.requireView().findViewsWithText(shown, "Oslo", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void searchListsOnlyThePlacesWithTheTypedTextAndATapOpensOne() throws Exception {
        GuideActivity activity = openFirstGuide();
        activity.findViewById(R.id.searchBtn).performClick();
        MoreSearchPoiListActivity search = next(activity, MoreSearchPoiListActivity.class);
        // The search screen first lists every place of the open guide.
        assertTrue(Db.await(() -> search.list.getCount() == 2)); // Oslo's places
        // Matching ignores case: "oper" keeps only "Opera".
        search.search.setQuery("oper", false);
        assertTrue(Db.await(() -> search.list.getCount() == 1 && "Opera".equals(search.list.getItemAtPosition(0))));
        search.list.performItemClick(null, 0, 0);
        // The detail fragment is tagged with the class's toString, and the tapped place must be
        // poi 102.
        assertTrue(Db.await(() -> search.getSupportFragmentManager().findFragmentByTag(PoiDetailFragment.class.toString()) != null));
        assertEquals(102, ((PoiDetailFragment) search.getSupportFragmentManager()
                .findFragmentByTag(PoiDetailFragment.class.toString())).getPoiId());
        // Text that matches nothing empties the list rather than falling back to the full list.
        search.search.setQuery("zzz", false);
        assertTrue(Db.await(() -> search.list.getCount() == 0));
    }

    /** The OK of the guide screen's dialog shown under the tag; returns the dialog's question. */
    private static String ok(Fragment fragment, String tag) throws Exception {
        // The guide screen's confirmations live in the guide fragment's child manager, not in the
        // activity's manager.
        return press(fragment.getChildFragmentManager(), tag, AlertDialog.BUTTON_POSITIVE);
    }

    /** The button of the dialog the manager shows under the tag; returns the dialog's text. */
    private static String press(FragmentManager manager, String tag, int button) throws Exception {
        assertTrue(Db.await(() -> manager.findFragmentByTag(tag) != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).requireDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the click run before any check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns an empty string when the dialog has no message view.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void nearbysOkListsThePlacesNearestFirst() throws Exception {
        // Location permission, an enabled provider and a last known GPS fix give the nearby sort a
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(69.6424);
        here.setLongitude(18.9553); // by Tromso Museum, where a degree east is a third of a degree north
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The Oslo guide content is replaced by one city with three places, stored with Art museum
        // first.
        server.store().guideContent.put("oslo", new JSONObject("{id:1,subjects:[5],bounding_box:{},cities:[{id:30,name:'Tromso',pois:["
                + "{id:301,name:'Art museum',subject:5,latitude:69.6424,longitude:19.01515}," // 2,315 m east
                + "{id:302,name:'Museum park',subject:5,latitude:69.64391,longitude:18.9553}," // 168 m north
                + "{id:303,name:'Prestvannet',subject:5,latitude:69.66479,longitude:18.9553}]}]}")); // 2,490 m north
        GuideActivity activity = openFirstGuide();
        ListView places = activity.findViewById(R.id.guide_places);
        // Before sorting, the list keeps the stored order.
        assertTrue(Db.await(() -> "Art museum".equals(places.getItemAtPosition(0))));
        activity.findViewById(R.id.nearByBtn).performClick();
        // The nearby button asks first; pressing OK on the dialog under "4601" returns its
        // question.
        assertEquals(app.getString(R.string.List_the_places_nearest_to_you_first), ok(guide(activity), "4601"));
        // Ordering by raw degree differences would give Museum park (0.0015), Prestvannet
        // (0.0224), then Art museum (0.0599 east). The expected order needs longitude scaled down
        // at this latitude, which brings Art museum's 2,315 m ahead of Prestvannet's 2,490 m.
        assertTrue(Db.await(() -> Arrays.asList("Museum park", "Art museum", "Prestvannet").equals(Arrays.asList(
                places.getItemAtPosition(0), places.getItemAtPosition(1), places.getItemAtPosition(2)))));
    }

    @Test
    public void theCameraDialogsOkOpensTheCamera() throws Exception {
        // With camera, gyroscope, compass and location features plus the camera permission, the
        // same button shows the dialog under "4602" instead of the no-camera message.
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_GYROSCOPE,
                PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_LOCATION}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        GuideActivity activity = openFirstGuide();
        activity.findViewById(R.id.augmentedRealityBtn).performClick();
        assertEquals(app.getString(R.string.Open_the_camera_to_see_the_places_around_you), ok(guide(activity), "4602"));
        // OK leads to the still-image camera intent.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void guideListOpensTheOtherGuideWhosePlaceTheWeatherStubDoesNotKnow() throws Exception {
        GuideActivity oslo = openFirstGuide();
        oslo.findViewById(R.id.guide_list_button).performClick();
        // The guide list button opens the browser list, where row 1 is the second guide.
        Activity list = next(oslo, com.velbevik.view.browse.list.guide.GuideBrowserListActivity.class);
        tapRow(list, R.id.guide_list, 1);
        GuideActivity bergen = next(list, GuideActivity.class);
        assertEquals("Bergen", text(bergen, R.id.guide_title));
        // Bergen's weather coordinates are not in the stub, so the weather field shows the generic
        // error string.
        assertEquals(app.getString(R.string.An_error_has_occurred), text(bergen, R.id.guide_weather));
        // The list closes itself once it has opened the guide.
        assertTrue(list.isFinishing());
    }

    @Test
    public void placePagerActionsAndAClosedPlaceReportReachingTheStub() throws Exception {
        GuideActivity activity = openFirstGuide();
        tapRow(activity, R.id.guide_places, 0);
        // Tapping the first place shows PoiPagerFragment inside the guide fragment; the page's
        // first child view is the place name.
        PoiPagerFragment pager = (PoiPagerFragment) child(guide(activity), PoiPagerFragment.class);
        View page = pager.requireView();
        TextView name = (TextView) ((android.view.ViewGroup) page).getChildAt(0);
        assertEquals("Akershus", name.getText().toString());
        tap(page, R.string.Favorite);
        // Favoriting from the pager writes ZFAVORITE=1 on that place's row for trip 101.
        assertTrue(Db.await(() -> count("select count(*) from ZPOI where ZIDMTRIP=101 and ZFAVORITE=1") == 1));
        tap(page, R.string.Next);
        assertTrue(Db.await(() -> name.getText().toString().equals("Opera")));
        tap(page, R.string.Details);
        // Details opens PoiDetailFragment inside the pager for the current place, which after Next
        // is Opera, 102.
        PoiDetailFragment details = (PoiDetailFragment) child(pager, PoiDetailFragment.class);
        assertEquals(102, details.getPoiId());
        Db.await(() -> details.getView() != null);
        tap(details.requireView(), R.string.Report_a_problem);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7); // Closed
        // Picking the closed reason must reach the stub as a correction for poi 102 with type "poi
        // closed".
        assertTrue(Db.await(() -> server.store().poiCorrections.stream()
                .anyMatch(c -> c.optInt("poi_id") == 102 && "poi closed".equals(c.optString("type")))));
        // After sending, the local correction table must hold no rows.
        assertTrue(Db.await(() -> count("select count(*) from ZSUGGESTPOICORRECTION") == 0));
    }

    @Test
    public void aPlacesPictureHeldWithTheGuideIsFetchedWhenThePlaceOpens() throws Exception {
        // A picture is attached to the first Oslo place before the guide downloads, and its bytes
        // are put in the stub object store.
        server.store().guideContent.get("oslo").getJSONArray("cities").getJSONObject(0).getJSONArray("pois").getJSONObject(0)
                .put("pictures", new JSONArray("[{id:301,uri:'https://cdn.example/pictures/akershus.jpg'}]"));
        server.store().objects.put("pictures/akershus.jpg", new byte[]{1, 2, 3});
        tapRow(openFirstGuide(), R.id.guide_places, 0);
        // The file name combines the place id 101 and picture id 301; a length of 3 matches the
        // three stored bytes.
        assertTrue(Db.await(() -> new File(app.getFilesDir(), "pictures/poi_101_301.jpg").length() == 3));
    }

    @Test
    public void theSecondGuideListsItsOwnPlacesWithoutTheOneTheServerLeavesOut() throws Exception {
        // The stub leaves poi 202 out of the Bergen guide.
        server.store().excludedPois.put("bergen", Arrays.asList(202));
        // Starting and destroying GuidesActivity is enough to sync, which stores the exclusion for
        // guide 2.
        Robolectric.buildActivity(GuidesActivity.class).setup().destroy();
        assertTrue(Db.await(() -> count("select count(*) from ZEXCLUDEDPOI where ZGUIDEID=2 and ZPOIID=202") == 1));
        ListView places = openGuide(1, null).findViewById(R.id.guide_places);
        // Of Bergen's places, only Bryggen remains once 202 is excluded.
        assertTrue(Db.await(() -> places.getAdapter() != null && places.getCount() == 1));
        assertEquals("Bryggen", places.getItemAtPosition(0));
    }

    @Test
    public void theDownloadShowsItsProgressAndStopThenOkLeavesTheGuideToDownloadAgain() throws Exception {
        // A latch with count 1 is set before the tap so the stub holds back the guide download and
        // the loading dialog stays up.
        GuideActivity activity = openGuide(0, () -> server.store().guideGate = new CountDownLatch(1));
        // The positive button of the loading dialog is Stop.
        press(activity.getSupportFragmentManager(), "loading", AlertDialog.BUTTON_POSITIVE); // Stop
        // The abort confirmation under "57900" uses its negative button as OK.
        assertEquals(app.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__),
                press(activity.getSupportFragmentManager(), "57900", AlertDialog.BUTTON_NEGATIVE)); // OK
        // Releasing the latch afterwards lets the held request end without reviving the aborted
        // download.
        server.store().guideGate.countDown();
        assertTrue(activity.isFinishing());
        // The Oslo destination row must read download status 1 after the abort.
        assertTrue(Db.await(() -> count("select count(*) from ZTI_DESTINATION where ZGUIDESKU='oslo' and ZDOWNLOADSTATUS=1") == 1));
        // Opening the guide again downloads it afresh and lists both places.
        ListView places = openFirstGuide().findViewById(R.id.guide_places);
        assertEquals(Arrays.asList("Akershus", "Opera"), Arrays.asList(places.getItemAtPosition(0), places.getItemAtPosition(1)));
    }

    @Test
    public void offlineTheGuideAsksToConnectBeforeDownloading() throws Exception {
        // Clearing the active network before the tap makes the guide ask for a connection instead
        // of downloading.
        GuideActivity activity = openGuide(0, () -> shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null));
        assertTrue(Db.await(() -> activity.getSupportFragmentManager().findFragmentByTag("58600") != null));
        // The dialog carries its text in its arguments under "KY_TEXT".
        assertEquals(app.getString(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides),
                activity.getSupportFragmentManager().findFragmentByTag("58600").requireArguments().getString("KY_TEXT"));
    }

    @Test
    public void aRefusedFileShowsTheErrorNamingItAndTryAgainDownloadsIt() throws Exception {
        // Without Oslo content in the stub, the download is refused and the error dialog under
        // "57000" appears.
        server.store().guideContent.remove("oslo");
        GuideActivity activity = openGuide(0, null);
        assertTrue(Db.await(() -> activity.getSupportFragmentManager().findFragmentByTag("57000") != null));
        // The content is restored before the retry so the second download can succeed.
        StubBackend.holdGuides();
        // The error message names the refused file in quotes, and the negative button retries.
        assertTrue(press(activity.getSupportFragmentManager(), "57000", AlertDialog.BUTTON_NEGATIVE).contains("\"oslo.zip\""));
        ListView places = activity.findViewById(R.id.guide_places);
        assertTrue(Db.await(() -> places.getCount() == 2));
    }

    /**
     * Clicks the first view under the root whose text contains the label; if none matches, get(0)
     * throws.
     */
    private static void tap(View root, int label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Reads the first column of the first row; the count(*) queries used here always return
     * exactly one row.
     */
    private int count(String sql) {
        try (android.database.Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
