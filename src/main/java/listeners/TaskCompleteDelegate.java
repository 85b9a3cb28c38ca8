/*
 * Reacts to a completed sign-in task. Kind 27 only logs the outcome and never touches a screen,
 * which is why the one-argument constructor passes no activity. Every other kind needs a live
 * activity: a failure shows an error dialog, and a success for kind 9 queues ActionHandler kind
 * 12. Other kinds do nothing on success.
 */
package listeners;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import app.actions.ActionHandler;
import app.util4.AppHelper;
import fragments.FragmentUtils;
import tasks.EventBus;

/**
 * Told when the chat SDK's sign-in with a custom token completes. kind selects what follows a
 * successful sign-in: 9 goes on with messaging the agency (ActionHandler kind 12). A failed
 * sign-in shows the exception.
 */
public class TaskCompleteDelegate implements OnCompleteListener<AuthResult> {

    public final int kind;
    public final FragmentActivity activity;

    public TaskCompleteDelegate(int kind, FragmentActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * A listener with no screen (kind 27: the chat sign-in that follows an account sign-in,
     * ActionDispatcher): the outcome is only logged, the login goes on either way.
     */
    public TaskCompleteDelegate(int kind) {
        this(kind, null);
    }

    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        // This is checked before the activity test because kind 27 has a null activity.
        if (kind == 27) {
            if (task.isSuccessful()) {
                android.util.Log.i("TaskCompleteDelegate", "chat sign-in done");
            } else {
                android.util.Log.w("TaskCompleteDelegate", "chat sign-in failed", task.getException());
            }
            return;
        }
        // A finishing activity gets neither the error dialog nor the next step.
        if (FragmentUtils.isActivityFinishing(activity)) {
            return;
        }
        if (!task.isSuccessful()) {
            Exception error = task.getException();
            // A failed task without an exception still gets a dialog, using a generic
            // IllegalStateException in its place.
            AppHelper.showExceptionDialog(error != null ? error : new IllegalStateException("sign-in failed"), activity);
            return;
        }
        switch (kind) {
            case 9:
                EventBus.execute(new ActionHandler(12, activity));
                break;
            default:
                break;
        }
    }
}
