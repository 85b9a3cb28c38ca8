/*
 * Builds an intent with the given action, and makes it explicit for the target class only when
 * both a context and that class are given.
 */
package intents;

import android.content.Context;
import android.content.Intent;

/** An intent for a screen of the app with an action; without a context or class it only carries the action. */
public class ActionIntent extends Intent {

    public ActionIntent(Context context, Class<?> target, String action) {
        super(action);
        if (context != null && target != null) {
            setClass(context, target);
        }
    }
}
