/*
 * Covers AppHelper's coordinate check, maneuver text, download-error dialogs and tag-filter
 * toggling under Robolectric. The dialog checks read the argument Bundles of the DialogHelper
 * fragments on the activity. Network state comes from StubBackend and counts as offline until
 * online is called. The tag test builds a small chain in a fresh database, linking guide, city,
 * POI, subject, tag links and tag configuration. That gives buildTagQuery, hasNoUnselectedTag and
 * updateTagSelection rows to join.
 */
package app.util4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.Data;

import com.acis.guides.R;
import com.velbevik.view.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.navigation.Maneuver;
import app.util5.SqlDatabase;
import dialogs.DialogHelper;
import testsupport.Db;
import testsupport.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Test
    public void coordinatesAndManeuvers() {
        // The limits are inclusive, so -90 and 180 are valid. The 0,0 point, a latitude past 90
        // and a NaN longitude are all rejected.
        assertTrue(AppHelper.isValidCoordinate(-90, 180));
        assertFalse(AppHelper.isValidCoordinate(0, 0));
        assertFalse(AppHelper.isValidCoordinate(90.5, 10));
        assertFalse(AppHelper.isValidCoordinate(10, Double.NaN));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Turn left at Main St", AppHelper.getManeuverText(Maneuver.LEFT, "Main St", context));
        // Street text that is only a newline drops the " at …" part and leaves just the turn.
        assertEquals("Turn left", AppHelper.getManeuverText(Maneuver.LEFT, "\n", context));
        assertEquals("Take line 4", AppHelper.getManeuverText(Maneuver.TAKEMETRO, "4", context));
        // A null maneuver yields empty text instead of throwing.
        assertEquals("", AppHelper.getManeuverText(null, "x", context));
    }

    @Test
    public void downloadErrorDialogs() {
        Context context = RuntimeEnvironment.getApplication();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // BCD_1 carries the file name that the error message inserts into its first placeholder.
        Data failed = new Data.Builder().putString("BCD_1", "pois.zip").build();
        String error = context.getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                "pois.zip", "support@mail.example");
        AppHelper.showDownloadError(failed, activity);      // offline: only the network dialog
        shadowOf(Looper.getMainLooper()).idle();
        // While offline, only the network dialog appears, so the download error text must be
        // missing.
        assertFalse(dialogTexts(activity).contains(error));

        StubBackend.online(context);
        // Once online, the same call shows the error dialog with the file name and contact text
        // filled in.
        AppHelper.showDownloadError(failed, activity);
        AppHelper.showAbortDownloadDialog("Oslo", activity);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = dialogTexts(activity);
        assertTrue(shown.contains(error));
        assertTrue(shown.contains(context.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__)));
    }

    private static String dialogTexts(BaseActivity activity) {
        StringBuilder texts = new StringBuilder();
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof DialogHelper) {
                // Each dialog's argument Bundle is appended as text, so a contains check can find
                // any string stored in it.
                texts.append(shown.getArguments()).append('\n');
            }
        }
        return texts.toString();
    }

    @Test
    public void tagFilterTogglesAllTagsOfASubject() {
        SqlDatabase db = Db.fresh();
        db.execSQL("insert into ZGUIDE (ZIDMTRIP, ZISSELECTED, ZSUBJECTCONF, ZTAGCONF) values (10, 1, 5, 7)");
        db.execSQL("insert into ZCITY (ZIDMTRIP, ZGUIDE) values (100, 10)");
        db.execSQL("insert into ZSUBJECT (ZIDMTRIP, ZTYPE, ZISACTIVE) values (50, 'museum', 1)");
        db.execSQL("insert into ZSUBJECTCONFITEM (ZSUBJECT, ZSUBJECTCONF) values (50, 5)");
        db.execSQL("insert into ZPOI (ZIDMTRIP, ZCITY, ZSUBJECT, ZISACTIVE, ZHIDDEN, ZIDSHARE) values (1, 100, 50, 1, 0, 0)");
        db.execSQL("insert into ZMODELTAG (ZMODELID, ZMODELIDSHARE, ZMODELTYPE, ZTAG) values (1, 0, 'poi', 300), (1, 0, 'poi', 301)");
        // Only tags 300 and 301 are linked both to POI 1 and to tag config 7; tag 999 is linked to
        // neither, so it must stay unselected throughout.
        db.execSQL("insert into ZTAGCONFITEM (ZTAGCONF, ZTAG) values (7, 300), (7, 301)");
        db.execSQL("insert into ZTAG (ZIDMTRIP, ZISSELECTED) values (300, 1), (301, 0), (999, 0)");
        String selected = "select group_concat(ZIDMTRIP) from ZTAG where ZISSELECTED=1";
        // This query counts the unselected tags for subject 50, with the same -1 and flags used by
        // the calls below.
        String someUnselected = AppHelper.buildTagQuery(50, -1, false, true);

        // Tag 301 starts unselected, so hasNoUnselectedTag is false and the count query returns 1.
        assertFalse(AppHelper.hasNoUnselectedTag(50, -1, db, false));
        assertEquals(1, DatabaseUtils.longForQuery(db.getDatabase(), someUnselected, null));
        AppHelper.updateTagSelection(50, false, -1, null, db);    // one unselected: select all
        assertEquals("300,301", DatabaseUtils.stringForQuery(db.getDatabase(), selected, null));
        assertTrue(AppHelper.hasNoUnselectedTag(50, -1, db, false));
        assertEquals(0, DatabaseUtils.longForQuery(db.getDatabase(), someUnselected, null));
        AppHelper.updateTagSelection(50, false, -1, null, db);    // all selected: clear all
        assertEquals(0, DatabaseUtils.longForQuery(db.getDatabase(), "select count(*) from ZTAG where ZISSELECTED=1", null));
        // An explicit true selects both linked tags from the cleared state, and tag 999 still
        // stays out.
        AppHelper.updateTagSelection(50, false, -1, true, db);
        assertEquals("300,301", DatabaseUtils.stringForQuery(db.getDatabase(), selected, null));
    }
}
