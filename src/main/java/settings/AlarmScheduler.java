/*
 * Cancels the app's alarm broadcasts, which are addressed to this package under ACTION_ALARM and
 * identified by request code. alarmIntent builds the intent that identifies an alarm, so a cancel
 * lookup finds a PendingIntent only when that intent was built the same way.
 */
package settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The app's alarms: broadcasts to the app under ACTION_ALARM, one per request code. */
public final class AlarmScheduler {

    public static final String ACTION_ALARM = "com.acis.guides.action.ALARM";

    private AlarmScheduler() {
    }

    static Intent alarmIntent(Context context, int requestCode) {
        return new Intent(ACTION_ALARM).setPackage(context.getPackageName()).putExtra("request_code", requestCode);
    }

    /**
     * Cancels the alarm of the request code, whenever it was due (triggerAt -1) or the one due at
     * triggerAt (epoch ms): one alarm exists per request code, so both cancel it.
     */
    public static void cancel(int requestCode, long triggerAt, Context context) {
        // FLAG_NO_CREATE looks up an existing PendingIntent without creating one. Extras do not
        // take part in the match, so the request code, action and package decide it.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, alarmIntent(context, requestCode),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // No PendingIntent means no alarm with this request code is scheduled, so there is nothing
        // to cancel.
        if (pending == null) {
            return;
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.cancel(pending);
        }
        // The PendingIntent itself is cancelled too, so a later FLAG_NO_CREATE lookup returns
        // null.
        pending.cancel();
    }
}
