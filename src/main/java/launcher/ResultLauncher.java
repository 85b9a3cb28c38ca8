/*
 * Wraps an activity-result launcher of any input type, so callers can launch it with a plain
 * Object and unregister it.
 */
package launcher;

import androidx.activity.result.ActivityResultLauncher;

/** A registered activity-result launcher (permission request, settings screen, ...). */
public class ResultLauncher {

    private final ActivityResultLauncher<Object> launcher;

    @SuppressWarnings("unchecked")
    public ResultLauncher(ActivityResultLauncher<?> launcher) {
        // The unchecked cast drops the input type. Callers must pass the input type the registered
        // contract expects, because nothing here checks it.
        this.launcher = (ActivityResultLauncher<Object>) launcher;
    }

    /** Starts the request with the contract's input (a permission name, an intent, ...). */
    public void launch(Object input) {
        launcher.launch(input);
    }

    public void unregister() {
        launcher.unregister();
    }
}
