/*
 * Checks AppUtils device helpers against Robolectric shadows: package presence, location mode and
 * permission, Android version, layout direction, storage, screen metrics and user id validity. It
 * also compares AppUtils integer math with Guava's IntMath on edge values under every rounding
 * mode, exceptions included. Finally it checks the offset formulas, the small-screen rule, toasts
 * and snackbar text.
 */
package app.util6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;

import com.google.common.math.IntMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.RoundingMode;

import app.common.AuthHelper;

/** app.util6.AppUtils device checks and its IntMath-style math. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsDeviceTest {

    @Test
    public void deviceChecks() {
        Application app = RuntimeEnvironment.getApplication();
        // The package counts as absent until it is installed through the shadow package manager,
        // and an empty name is reported absent.
        assertFalse(AppUtils.isPackageInstalled(app, "com.concur.breeze"));
        PackageInfo concur = new PackageInfo();
        concur.packageName = "com.concur.breeze";
        shadowOf(app.getPackageManager()).installPackage(concur);
        assertTrue(AppUtils.isPackageInstalled(app, "com.concur.breeze"));
        assertFalse(AppUtils.isPackageInstalled(app, ""));

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(AppUtils.isLocationModeEnabled(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(AppUtils.isLocationModeEnabled(app));
        // Location mode being on is not enough; availability also needs a location permission,
        // granted here as the coarse one.
        assertFalse(AppUtils.isLocationAvailable(app));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(AppUtils.isLocationAvailable(app));

        // The result follows the SDK level that Robolectric runs this test at.
        assertTrue(AppUtils.isAtLeastAndroid13());
        assertFalse(AppUtils.isRtl(app));
        assertTrue(AppUtils.hasEnoughStorage(0));
        assertTrue(AppUtils.getScreenMetrics(app).widthPixels >= 300);

        // With a stored user id of 42, an id of 7 passes and 0 fails. A stored -1 fails even with
        // the valid 7, so both the argument and the stored user must be valid.
        AuthHelper.setUserId(app, 42);
        assertTrue(AppUtils.isUserAndIdValid(7, app));
        assertFalse(AppUtils.isUserAndIdValid(0, app));
        AuthHelper.setUserId(app, -1);
        assertFalse(AppUtils.isUserAndIdValid(7, app));
    }

    @Test
    public void smallScreenByWidthAndFontScale() {
        // At font scale 1, a 349dp width is small. At 400dp, scale 1.5 makes it small but 1.3 does
        // not, and 450dp stays normal even at scale 2.
        assertTrue(small(349, 1f));
        assertTrue(small(400, 1.5f));
        assertFalse(small(400, 1.3f));
        assertFalse(small(450, 2f));
    }

    private static boolean small(int widthDp, float fontScale) {
        // Copies the app configuration so that only width and font scale change. Resources come
        // from a configuration context, so AppUtils sees those values.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.screenWidthDp = widthDp;
        config.fontScale = fontScale;
        Resources res = RuntimeEnvironment.getApplication().createConfigurationContext(config).getResources();
        return AppUtils.isSmallScreen(res);
    }

    /**
     * Turns a call into its result text, or into the exception's simple name and message. Matching
     * therefore requires the same exception type and message, not just any throw.
     */
    private static String outcome(java.util.concurrent.Callable<Object> call) {
        try {
            return String.valueOf(call.call());
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void mathMatchesIntMath() {
        // The values include zero, negatives, powers of two, near-powers and both int limits.
        // These hit log2's rejection of non-positive input, overflow in add, and division by zero.
        int[] values = {1, 2, 3, 5, 7, 8, 10, 11, -7, -2, 0, 1 << 20, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int a : values) {
            for (RoundingMode mode : RoundingMode.values()) {
                assertEquals(a + " " + mode, outcome(() -> IntMath.log2(a, mode)), outcome(() -> AppUtils.log2(a, mode)));
            }
            for (int b : values) {
                // IntMath.checkedAdd throws ArithmeticException on overflow, for example MAX_VALUE
                // + 1, so AppUtils must throw the same with the same message.
                assertEquals(outcome(() -> IntMath.checkedAdd(a, b)), outcome(() -> AppUtils.checkedAdd(a, b)));
                for (RoundingMode mode : RoundingMode.values()) {
                    // Every rounding mode is covered. UNNECESSARY throws when a division is
                    // inexact, for example 7 / 2.
                    assertEquals(a + "/" + b + " " + mode, outcome(() -> IntMath.divide(a, b, mode)),
                            outcome(() -> AppUtils.divide(a, b, mode)));
                }
            }
        }
        // computeOffset(10, 4, 3) is 18 and falls back to the first argument, 10, when the last
        // argument is 1. The centered variant gives 18 for (8, 20, 1) and 8 for (8, 20, 0).
        assertEquals(18f, AppUtils.computeOffset(10, 4, 3), 0);
        assertEquals(10f, AppUtils.computeOffset(10, 4, 1), 0);
        assertEquals(18f, AppUtils.computeCenteredOffset(8, 20, 1), 0);
        assertEquals(8f, AppUtils.computeCenteredOffset(8, 20, 0), 0);
        assertEquals(55f, AppUtils.computeCenteredOffsetWide(1, 5, 100, 2), 0);
    }

    @Test
    public void toastsAndSnackbar() {
        androidx.fragment.app.FragmentActivity activity = org.robolectric.Robolectric
                .buildActivity(com.velbevik.view.container.GuidesActivity.class).setup().get();
        // The toast text is read back from the shadow's latest toast.
        AppUtils.showToast(activity, android.widget.Toast.LENGTH_LONG, "Saved");
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        AppUtils.showToastResource(com.acis.guides.R.string.Cannot_connect_to_chat, activity, 0);
        assertEquals(activity.getString(com.acis.guides.R.string.Cannot_connect_to_chat),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A null context is accepted without throwing.
        AppUtils.showToastResource(com.acis.guides.R.string.OK, null, 0);

        android.widget.FrameLayout root = activity.findViewById(android.R.id.content);
        AppUtils.showSnackbarText(root, "Offline");
        // Idling the main looper lets the snackbar attach before its text is searched for in the
        // view tree.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(findText(root, "Offline"));
    }

    /**
     * Depth-first search for any TextView whose text equals the given string.
     */
    private static boolean findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (findText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
