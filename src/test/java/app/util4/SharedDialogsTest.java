/*
 * Checks the dialogs AppHelper shows on a GuidesActivity: the network gates, error dialogs,
 * message, confirm, custom and progress dialogs, plus the corner radii of rounded backgrounds.
 * shown idles the main looper and runs pending fragment transactions, then finds a DialogFragment
 * by tag. It returns the dialog's arguments only after asserting the dialog is on screen, so tests
 * read titles, texts and button labels through the DialogHelper keys. Each call uses its own tag,
 * mostly numeric strings. Network state starts offline until StubBackend.online is called.
 */
package app.util4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import dialogs.DialogHelper;
import testsupport.StubBackend;

/** AppHelper's shared dialogs: network gate, error, message/confirm and progress dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SharedDialogsTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // setup drives the activity to the resumed state, and idling lets its posted startup work
        // finish before any dialog is shown.
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment commits run later; executing them now lets findFragmentByTag see a dialog added
        // by the call just made.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A null result means nothing was added under that tag, which the online checks rely on.
        if (dialog == null) {
            return null;
        }
        // A dialog that was found must also be on screen, not just added to the manager.
        assertTrue(dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog.requireArguments();
    }

    @Test
    public void networkGateShowsDialogOnlyWhenOffline() {
        int why = R.string.You_are_not_connected_to_the_Internet;
        // Offline, the gate returns false and shows a dialog under tag 56800, with the given
        // reason as text and Settings as the positive button.
        assertFalse(AppHelper.checkNetworkOrShowError(why, activity));
        Bundle now = shown("56800");
        assertEquals(activity.getString(R.string.No_network_is_detected), now.getString(DialogHelper.KEY_TITLE));
        assertEquals(activity.getString(why), now.getString(DialogHelper.KEY_TEXT));
        assertEquals(activity.getString(R.string.Settings), now.getString(DialogHelper.KEY_BTN_POSITIVE));

        // The Later variant uses tag 58600 and adds a Later negative button.
        assertFalse(AppHelper.checkNetworkOrShowLater(why, activity));
        assertEquals(activity.getString(R.string.Later), shown("58600").getString(DialogHelper.KEY_BTN_NEGATIVE));

        StubBackend.online(activity);
        // commitNow removes both earlier dialogs at once, so the null checks below can pass only
        // if the online calls add nothing.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("56800"))
                .remove(activity.getSupportFragmentManager().findFragmentByTag("58600")).commitNow();
        assertTrue(AppHelper.checkNetworkOrShowError(why, activity));
        assertTrue(AppHelper.checkNetworkOrShowLater(why, activity));
        assertNull(shown("56800"));
        assertNull(shown("58600"));
    }

    @Test
    public void errorDialogsCarryTheText() {
        AppHelper.showExceptionDialog(new IOException("boom"), activity);
        Bundle error = shown("0");
        assertEquals(activity.getString(R.string.Whoops__), error.getString(DialogHelper.KEY_TITLE));
        // The text is the generic error message, a newline, then the exception message in braces:
        // "\n{boom}" for an IOException("boom").
        assertEquals(activity.getString(R.string.An_error_has_occured__please_try_later) + "\n{boom}",
                error.getString(DialogHelper.KEY_TEXT));

        // The given resource becomes the text under a Missing informations title, shown under tag
        // 0 like the exception dialog.
        AppHelper.showMissingInfoError(R.string.Settings, activity);
        Bundle missing = shown("0");
        assertEquals(activity.getString(R.string.Missing_informations), missing.getString(DialogHelper.KEY_TITLE));
        assertEquals(activity.getString(R.string.Settings), missing.getString(DialogHelper.KEY_TEXT));

        AppHelper.showErrorStringRes(R.string.Cannot_connect_to_chat, activity);
        // The string-resource error uses tag 56700, with Cancel as its positive button label.
        Bundle cancel = shown("56700");
        assertEquals(activity.getString(R.string.Cannot_connect_to_chat), cancel.getString(DialogHelper.KEY_TEXT));
        assertEquals(activity.getString(R.string.Cancel), cancel.getString(DialogHelper.KEY_BTN_POSITIVE));
    }

    @Test
    public void messageConfirmAndProgressDialogs() {
        AppHelper.showOkMessageText("Saved", activity);
        assertEquals("Saved", shown("56200").getString(DialogHelper.KEY_TEXT));

        // The id 57400 also serves as the tag, and the payload comes back under KEY_DATA.
        AppHelper.showConfirmDialog(57400, "Yes", "No", "Sure?", "payload", activity);
        Bundle confirm = shown("57400");
        assertEquals("Yes", confirm.getString(DialogHelper.KEY_BTN_POSITIVE));
        assertEquals("No", confirm.getString(DialogHelper.KEY_BTN_NEGATIVE));
        assertEquals("payload", confirm.getString(DialogHelper.KEY_DATA));

        // The explicit tag "custom" is used in place of a numeric tag for lookup.
        AppHelper.showDialogInternal(57500, "A", "B", "Text", null, "custom", false, false, activity);
        assertEquals("Text", shown("custom").getString(DialogHelper.KEY_TEXT));

        // The progress dialog is added as a LoadingDialog under the tag loading, with its message
        // as the text.
        AppHelper.showProgressDialog(3, "Stop", "Loading…", activity);
        Bundle progress = shown("loading");
        assertEquals("Loading…", progress.getString(DialogHelper.KEY_TEXT));
        assertEquals("dialogs.LoadingDialog",
                activity.getSupportFragmentManager().findFragmentByTag("loading").getClass().getName());
    }

    @Test
    public void roundedBackgroundCorners() {
        // GradientDrawable radii are x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. Here the top-left and bottom-right corners are rounded at 20.
        float[] plain = AppHelper.createRoundedBackground(true, false, false, true, false, activity).getCornerRadii();
        assertEquals("[20.0, 20.0, 0.0, 0.0, 20.0, 20.0, 0.0, 0.0]", java.util.Arrays.toString(plain));
        android.graphics.drawable.GradientDrawable sheet =
                AppHelper.createRoundedBackground(true, false, false, false, true, activity);
        // With these flags only the top-right corner is rounded, and the fill is the pressed light
        // grey color.
        assertEquals("[0.0, 0.0, 20.0, 20.0, 0.0, 0.0, 0.0, 0.0]", java.util.Arrays.toString(sheet.getCornerRadii()));
        assertEquals(activity.getColor(R.color.ultraLightGreyColor_pressed), sheet.getColor().getDefaultColor());
    }
}
