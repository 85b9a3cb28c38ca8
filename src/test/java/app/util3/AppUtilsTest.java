/*
 * Exercises the AppUtils code that writes picture and POI rows to the database and starts
 * activities through result launchers under Robolectric. setUp gives each test the application and
 * a fresh SqlDatabase from Db.fresh. Two launchers stand in for the real ones: launcher records
 * whatever it is asked to start in launched, while other fails the test if anything is launched on
 * it. Together they show which launcher a call picked and what it passed. The camera checks also
 * depend on the CAMERA grant and on the path that openCamera stores in AppSettings preferences.
 */
package app.util3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.velbevik.view.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.util5.SqlDatabase;
import launcher.ResultLauncher;
import settings.AppSettings;
import testsupport.Db;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private Application app;
    private SqlDatabase db;
    /**
     * Holds the last input given to launcher; tests set it to null before checking that a call
     * launched nothing.
     */
    private Object launched;

    /** A launcher that keeps what it was asked to start. */
    private final ResultLauncher launcher = new ResultLauncher(new ActivityResultLauncher<Object>() {
        @Override
        public void launch(Object input, ActivityOptionsCompat options) {
            launched = input;
        }

        @Override
        public void unregister() {
        }

        @Override
        public ActivityResultContract<Object, ?> getContract() {
            return null;
        }
    });

    /** A launcher that the call must not use. */
    private final ResultLauncher other = new ResultLauncher(new ActivityResultLauncher<Object>() {
        @Override
        public void launch(Object input, ActivityOptionsCompat options) {
            // Throwing turns any launch on this launcher into a test failure, which proves the
            // call used the other one.
            throw new AssertionError("launched on the other launcher: " + input);
        }

        @Override
        public void unregister() {
        }

        @Override
        public ActivityResultContract<Object, ?> getContract() {
            return null;
        }
    });

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = Db.fresh();
    }

    @Test
    public void recordsPictureSuggestionsAndPoiCorrections() {
        // The row starts with ZALREADYSUGGESTED at 0 so that the change to 1 is visible; the check
        // query reads the table's only row.
        db.execSQL("insert into ZPICTURE (Z_PK, ZIDMTRIP, ZALREADYSUGGESTED) values (3, 77, 0)");
        AppUtils.markPictureSuggested(3, db);
        assertEquals(1, DatabaseUtils.longForQuery(db.getDatabase(), "select ZALREADYSUGGESTED from ZPICTURE", null));

        // A positive POI id is accepted; this row stores the phone, and its type and info stay
        // empty.
        assertTrue(AppUtils.suggestPoiCorrection(12, "+47 123", 2, null, null, db));
        // When the third argument is -1 the phone text is not stored; only the type and info are
        // written.
        assertTrue(AppUtils.suggestPoiCorrection(12, "ignored", -1, "Closed", "shut down", db));
        // Id 0 returns false and adds no row, which is why the concatenation below holds exactly
        // two entries.
        assertFalse(AppUtils.suggestPoiCorrection(0, "x", 0, null, null, db));
        // ifnull turns missing columns into empty text so every row reads id|phone|type|info, and
        // ordering by Z_PK keeps the rows in insertion order.
        assertEquals("12|+47 123||,12||Closed|shut down", DatabaseUtils.stringForQuery(db.getDatabase(),
                "select group_concat(ZPOIIDMTRIP || '|' || ifnull(ZPHONE,'') || '|' || ifnull(ZTYPE,'') || '|' || ifnull(ZINFO,''))"
                        + " from (select * from ZSUGGESTPOICORRECTION order by Z_PK)", null));
    }

    @Test
    public void cameraAndPickerPermissionsAndCapture() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Idling the main looper lets posted startup work finish before the permission callbacks
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        // the camera code asks for CAMERA on the camera's launcher, the picker code uses the picker's
        assertTrue(AppUtils.handlePermissionResult(4510000, other, launcher, activity));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, (String[]) launched);
        assertTrue(AppUtils.handlePermissionResult(4500000, launcher, other, activity));
        assertEquals(Intent.ACTION_PICK, ((Intent) launched).getAction());
        launched = null;
        // An unknown request code returns false and launches nothing, even though a recording
        // launcher is passed in both places.
        assertFalse(AppUtils.handlePermissionResult(1, launcher, launcher, activity));
        assertNull(launched);

        // Without the camera permission nothing is launched.
        AppUtils.openCamera(launcher, activity);
        // Robolectric starts without CAMERA granted, so openCamera returns without launching
        // anything.
        assertNull(launched);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppUtils.openCamera(launcher, activity);
        Intent capture = (Intent) launched;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // openCamera saves the capture path under C_IMAGE_FILE_NAME_. The file must already exist,
        // be named camera_ followed by digits and .jpg, and its file Uri must be the intent's
        // output extra.
        String path = AppSettings.prefs(app).getString("C_IMAGE_FILE_NAME_", null);
        assertTrue(new File(path).getName().matches("camera_\\d+\\.jpg"));
        assertTrue(new File(path).exists());
        assertEquals(Uri.fromFile(new File(path)), capture.getParcelableExtra("output"));
    }
}
