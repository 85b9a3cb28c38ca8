/*
 * Dialog fragment that asks whether the app may schedule exact alarms. Its three buttons, and
 * cancelling by back or an outside touch, are all forwarded to a Delegate. The launcher is
 * registered in onCreate, because activity-result registration must happen before the fragment
 * starts.
 */
package alarms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;

import app.holder.Delegate;
import launcher.ResultLauncher;

/**
 * Asks the user to let the app schedule exact alarms (trip reminders at the right minute):
 * Allow opens the system setting, Not now declines; the answers go to a Delegate (ChoiceListener).
 */
public class AlarmPermissionDialog extends DialogFragment {

    public static final String TAG = "alarm_permission";

    /** Opens the system's exact-alarm setting. */
    public ResultLauncher permissionLauncher;
    /**
     * Receives every answer from this dialog, including a cancel.
     */
    private final Delegate answers = new Delegate(this, 0);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionLauncher = new ResultLauncher(registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> { }));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.Trip_reminders_need_the_permission_to_schedule_exact_alarms)
                .setPositiveButton(R.string.Allow, (d, which) -> answers.onAccepted())
                .setNegativeButton(R.string.Not_now, (d, which) -> answers.onDeclined())
                .setNeutralButton(R.string.Close, (d, which) -> answers.onClosed())
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel is reported apart from the Close button, because back or an outside touch never
        // calls a button listener.
        answers.onCancelled();
    }

    /** Closes the dialog. */
    public void close() {
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the state was
        // saved; a dialog that is no longer added is left alone.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
