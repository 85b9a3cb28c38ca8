/*
 * Maps a fixed set of result numbers to message strings and shows each as a one-button dialog,
 * with the number as the dialog id so the answer comes back under it; it also closes an activity
 * with a result code. show is the single path for messages: it checks the activity, looks up the
 * message with messageFor and hands both to DialogHelper, while dispatch only forwards to show.
 */
package dialogs;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import fragments.FragmentUtils;

/**
 * Result messages known by number, and closing a screen with a result code. The number is both
 * the dialog id (answers come back with it) and the key of the message shown.
 */
public final class ErrorDialogs {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ErrorDialogs() {
    }

    /** Message for a result number, 0 when the number has none. */
    static int messageFor(int id) {
        // A number with no case gives 0, which show reads as nothing to show; a new message needs
        // only a new case here.
        switch (id) {
            case 84:
                return R.string.The_accommodation_has_been_deleted;
            case 813:
                return R.string.The_activities_have_been_added_to_your_itinerary;
            case 814:
                return R.string.Your_transport_has_been_saved;
            case 821:
                return R.string.Your_activity_has_been_saved;
            case 824:
                return R.string.Your_trip_has_been_deleted;
            case 901:
                return R.string.Trip_reminders_need_the_permission_to_schedule_exact_alarms;
            default:
                return 0;
        }
    }

    /** Shows the message of the number, with an OK button; nothing for a finishing activity. */
    public static void show(int id, FragmentActivity activity) {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        int message = messageFor(id);
        // For example, an id of 1 has no case, so no dialog opens and no answer comes back.
        if (message == 0) {
            return;
        }
        DialogHelper.showMessage(id, activity.getString(R.string.OK), activity.getString(message),
                activity.getSupportFragmentManager());
    }

    /** Same as show; the name other screens use. */
    public static void dispatch(int id, FragmentActivity activity) {
        show(id, activity);
    }

    /** Closes the activity with the result code (RESULT_FIRST_USER based codes such as 816, 855). */
    public static void finishWithResult(int resultCode, Activity activity) {
        // A null or already finishing activity is left alone, so no result is set on a screen that
        // is already closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.setResult(resultCode);
        activity.finish();
    }
}
