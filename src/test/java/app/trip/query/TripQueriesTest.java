/*
 * Robolectric tests of the TripQueries helpers that touch Android: copying picked content URIs
 * into local storage, recomputing active flags after purchases, guide top-bar buttons, binding
 * safety scores into a map bubble, writing encrypted preferences, and drawing markers. Each test
 * starts with a fresh SqlDatabase from Db.fresh() and the Robolectric application. The column
 * helper flattens query results to one string with group_concat, so whole tables are compared in a
 * single assertion. Native graphics mode makes bitmap and canvas drawing real rather than stubbed.
 */
package app.trip.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.BaseActivity;
import com.velbevik.view.guide.GuideActivityFragment;
import com.velbevik.view.more.search.MoreSearchPoiListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.common.AppInfo;
import app.security.PrefCipher;
import app.util5.SqlDatabase;
import bubble.PoiBubbleItem;
import dialogs.DialogHelper;
import favorites.FavoriteEvent;
import tasks.EventBus;
import settings.AppSettings;
import testsupport.Db;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripQueriesTest {
    /**
     * Both fields are reassigned in setUp, so no state carries over between tests.
     */
    private Application app;
    private SqlDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = Db.fresh();
    }

    /**
     * Returns the first column of the first row as a string; the callers use group_concat so
     * several rows fit in that one value.
     */
    private String column(String sql) {
        return DatabaseUtils.stringForQuery(db.getDatabase(), sql, null);
    }

    @Test
    public void pickedFileIsCopiedFoundAndDeleted() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/1");
        // The shadow content resolver serves these three bytes to any read of the picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{4, 5, 6}));
        assertFalse(TripQueries.localFileExists(app, "pick.jpg"));
        // The copy lands at the storage path for the given name; with a null URI nothing is copied
        // and false is returned.
        assertTrue(TripQueries.copyUriToLocal("pick.jpg", picked, app));
        assertTrue(TripQueries.localFileExists(app, "pick.jpg"));
        File copy = new File(TripQueries.getStoragePath(app, "pick.jpg"));
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(copy.toPath()));
        assertFalse(TripQueries.copyUriToLocal("none.jpg", null, app));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        Uri other = Uri.parse("content://media/external/images/2");
        shadowOf(app.getContentResolver()).registerInputStream(other, new ByteArrayInputStream(new byte[]{1}));
        String second = TripQueries.getStoragePath(app, "second.jpg");
        // Given a full storage path and an activity, the URI's content ends up in that file: the
        // single registered byte is present afterwards.
        assertTrue(TripQueries.matchesUriContent(second, other, activity));
        assertEquals(1, new File(second).length());

        // Deletion goes by name through the same storage, so the existence check that follows
        // reads the same path.
        TripQueries.deleteFile(app, "pick.jpg");
        assertFalse(TripQueries.localFileExists(app, "pick.jpg"));
    }

    @Test
    public void tripBoughtContentTurnsSubjectsAncillariesAndPoisOnOrOff() {
        // Voyage 77 is the main trip; guide 10 links subject conf 5, which lists subjects 50 to
        // 52, and source conf 2; ZACTIVEITEM states what is bought for the voyage.
        db.execSQL("insert into ZTI_TRIPROLE_RELATION (ZISMAIN, ZVOYAGEID) values (1, 77)");
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZSUBJECTCONF, ZSOURCECONF) values (10, 5, 2)");
        db.execSQL("insert into ZCITY (ZIDMTRIP, ZGUIDE) values (100, 10)");
        db.execSQL("insert into ZSUBJECT (ZIDMTRIP, ZISACTIVE, ZANCILLARY) values (50, 0, 0), (51, 1, 8), (52, 1, 0)");
        db.execSQL("insert into ZSUBJECTCONFITEM (ZSUBJECT, ZSUBJECTCONF) values (50, 5), (51, 5), (52, 5)");
        db.execSQL("insert into ZANCILLARY (ZIDMTRIP, ZISACTIVE, ZSOURCETYPE) values (8, 1, 0), (9, 0, 3)");
        db.execSQL("insert into ZACTIVEITEM (ZIDMTRIP, ZVOYAGEID, ZISACTIVE, ZACTIVEITEMTYPE, ZAFFILIATEID) values"
                + " (50, 77, 1, 'Subject', null), (51, 77, 1, 'Subject', null), (9, 77, 1, 'Ancillary', 'aff-9')");
        db.execSQL("insert into ZARTICLECATEGORY (ZIDMTRIP, ZISACTIVE) values (1, 0)");
        // POI 6 comes from ancillary 9's source type; POI 5 is excluded from guide 10.
        db.execSQL("insert into ZSOURCECONFITEM (ZSOURCECONF, ZSOURCETYPE) values (2, 3)");
        db.execSQL("insert into ZSOURCETYPE (ZIDMTRIP, ZANCILLARY) values (3, 9)");
        db.execSQL("insert into ZSOURCE (ZMODELTYPE, ZMODELID, ZSOURCETYPE) values ('poi', 6, 3)");
        db.execSQL("insert into ZPOI (ZIDMTRIP, ZCITY, ZSUBJECT, ZISACTIVE, ZHIDDEN) values (5, 100, 50, 1, 0), (6, 100, 50, 1, 1)");
        db.execSQL("insert into ZEXCLUDEDPOI (ZGUIDEID, ZPOIID) values (10, 5)");

        // Active flags, affiliate ids and POI visibility are all rewritten in one call, and true
        // is returned when it succeeds.
        assertTrue(TripQueries.refreshActiveItems(10, db));
        // Subject 51 is bought but its ancillary 8 is no longer active; 52 is not listed for the voyage.
        assertEquals("50:1,51:0,52:0", column("select group_concat(ZIDMTRIP || ':' || ZISACTIVE) from (select * from ZSUBJECT order by ZIDMTRIP)"));
        // Ancillary 8 is switched off because the voyage has no active item for it; ancillary 9 is
        // switched on and takes its affiliate id from ZAFFILIATEID.
        assertEquals("8:0:,9:1:aff-9", column("select group_concat(ZIDMTRIP || ':' || ZISACTIVE || ':' || ifnull(ZAFFILIATE_ID,''))"
                + " from (select * from ZANCILLARY order by ZIDMTRIP)"));
        // The article category that started inactive is switched on by the refresh.
        assertEquals("1", column("select ZISACTIVE from ZARTICLECATEGORY"));
        // ZHIDDEN is rewritten: excluded POI 5 becomes hidden and POI 6, reached through the
        // active ancillary, becomes shown.
        assertEquals("5:1,6:0", column("select group_concat(ZIDMTRIP || ':' || ZHIDDEN) from (select * from ZPOI order by ZIDMTRIP)"));
    }

    @Test
    public void guideTopBarActions() {
        // commitNow attaches the guide fragment synchronously, so the clicks below find it added
        // to a live activity.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GuideActivityFragment guide = new GuideActivityFragment();
        Bundle args = new Bundle();
        args.putString(GuideActivityFragment.ARG_GUIDE_SKU, "oslo");
        guide.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(guide, "guide").commitNow();
        List<Object> events = new ArrayList<>();
        // Events posted on the bus are collected here; the finally block unregisters the listener
        // so it cannot see events from later steps or tests.
        EventBus.Listener listener = events::add;
        EventBus.register(listener);
        try {
            TripQueries.onGuideMenuClick(R.id.favoriteBtn, guide);
            // Work posted to the main looper has to run before the favorite state and the event
            // can be asserted.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.unregister(listener);
        }
        assertTrue(guide.favoriteController.isFavorite());
        assertTrue(events.get(0) instanceof FavoriteEvent);

        // The search button starts MoreSearchPoiListActivity, which is read from the shadow's next
        // started intent.
        TripQueries.onGuideMenuClick(R.id.searchBtn, guide);
        assertEquals(MoreSearchPoiListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // In this environment the upgrade button only shows a toast saying purchases are
        // unavailable.
        TripQueries.onGuideMenuClick(R.id.upgradeBtn, guide);
        assertEquals(app.getString(R.string.In_app_purchases_are_not_available), ShadowToast.getTextOfLatestToast());
        TripQueries.onGuideMenuClick(R.id.nearByBtn, guide);
        shadowOf(Looper.getMainLooper()).idle();
        // The nearby dialog is added to the guide's child fragment manager, not the activity's,
        // and only after the looper runs.
        assertTrue(guide.getChildFragmentManager().getFragments().get(0) instanceof DialogHelper);
        // Robolectric's device has no camera: the AR button only explains that.
        TripQueries.onGuideMenuClick(R.id.augmentedRealityBtn, guide);
        shadowOf(Looper.getMainLooper()).idle();
        boolean explained = false;
        // The camera explanation is added to the activity's fragment manager, and it is recognised
        // by its arguments containing the message text.
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            explained |= shown instanceof DialogHelper
                    && shown.getArguments().toString().contains(app.getString(R.string.No_camera_available));
        }
        assertTrue(explained);
    }

    @Test
    public void safetyScoresOneRowPerType() {
        // Score colours at 0, 50 and 100 are pinned: full red, an orange, and full green.
        assertEquals(Color.rgb(255, 0, 0), TripQueries.scoreColor(0));
        assertEquals(Color.rgb(252, 179, 0), TripQueries.scoreColor(50));
        assertEquals(Color.rgb(0, 255, 0), TripQueries.scoreColor(100));

        View bubble = LayoutInflater.from(app).inflate(R.layout.map_view_poi_balloon, null);
        PoiBubbleItem item = new PoiBubbleItem();
        item.compositeTitle = "Oslo";
        item.compositeScore = 75;
        // Entries are separated by commas, and the type and score within one by ---###---. Types 8
        // and 2 each make a row, while the non-numeric x entry and the empty tail make none, hence
        // two rows.
        item.scoreList = "8---###---30,2---###---80,x---###---1,";
        TripQueries.bindScores(item, bubble);
        ViewGroup rows = bubble.findViewById(R.id.scoresLL);
        assertEquals(2, rows.getChildCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.safetyTitleTV)).getText().toString());
        }
        assertTrue(titles.contains(app.getString(R.string.Nightime_Safety)));
        assertTrue(titles.contains(app.getString(R.string.LBGTQ__Safety)));
        assertEquals("Oslo", ((TextView) bubble.findViewById(R.id.compositeTitleTV)).getText().toString());

        item.title = "Munch Museum";
        item.category = "Art";
        // With null as its second argument the bubble still shows title and category, and the
        // rating bar is set invisible.
        TripQueries.bindPoiBubble(item, null, bubble);
        assertEquals("Munch Museum", ((TextView) bubble.findViewById(R.id.balloon_item_title)).getText().toString());
        assertEquals("Art", ((TextView) bubble.findViewById(R.id.poiCategoryTV)).getText().toString());
        assertEquals(View.INVISIBLE, bubble.findViewById(R.id.poiRatingBarRB).getVisibility());
    }

    @Test
    public void categoryTranslationsMarkedPending() {
        // The category goes to plain settings as is, while the pending flag "false" goes to secure
        // prefs, with both key and value encoded by PrefCipher.
        TripQueries.saveCategoryPoiTranslated(app, "museum");
        assertEquals("museum", AppSettings.prefs(app).getString(AppInfo.KEY_POI_CATEGORY, null));
        PrefCipher cipher = PrefCipher.get(app);
        assertEquals(cipher.encode("false"), app.getSharedPreferences(AppSettings.SECURE_PREFS, 0)
                .getString(cipher.encode("KY_IS_CATEGORY_POI_TRANSLATED"), null));
    }

    @Test
    public void markersAreDrawnWithText() {
        // Draws the text "12" at size 14 with null as the second argument and needs a bitmap with
        // positive width and height.
        BitmapDrawable marker = TripQueries.createTextMarkerBitmap("12", null, 14f, app);
        assertNotNull(marker);
        assertTrue(marker.getBitmap().getWidth() > 0 && marker.getBitmap().getHeight() > 0);
        assertNotNull(TripQueries.createMarkerBitmap(app));
    }
}
