/*
 * Each default method hands on to the matching name of the next vocabulary, and each chain ends in
 * a neutral value: a check that passes, empty preparation steps, a null result and a false result
 * flag. A task that overrides none of them still runs and does nothing. Overriding a name early in
 * a chain cuts off the later ones, so a task that overrides canRun never has its validateInput
 * consulted.
 */
package tasks;

/**
 * A task run by {@link BackgroundTaskRunner}: a check on the main thread, a preparation step, work
 * off the main thread, then the result back on the main thread.
 *
 * <p>Three callers name the same steps differently (canRun/beforeRun/runInBackground,
 * canStart/onStart/doInBackground, validateInput/disableInput/computeResult/handleResult,
 * onPreExecute/doInBackground/onPostExecute). The
 * runner calls the first set; each default hands on to the next name, so an implementation
 * overrides whichever set it uses.
 */
public interface BackgroundTask {

    /** Checked first on the main thread; false stops the run. */
    default boolean canRun() {
        return canStart();
    }

    default boolean canStart() {
        return onPreExecute();
    }

    /** Same step as canStart (the onPreExecute/doInBackground/onPostExecute vocabulary). */
    default boolean onPreExecute() {
        return validateInput();
    }

    default boolean validateInput() {
        return true;
    }

    /** Runs on the main thread right before the background work. */
    default void beforeRun() {
        onStart();
    }

    default void onStart() {
        disableInput();
    }

    default void disableInput() {
    }

    /** The background work; its value is handed to {@link #onResult(Object)}. */
    default Object runInBackground() throws Exception {
        return doInBackground();
    }

    default Object doInBackground() throws Exception {
        return computeResult();
    }

    default Object computeResult() throws Exception {
        // A task that overrides only computeResult and handleResult still reaches both.
        // runInBackground goes through doInBackground to computeResult, and onResult goes through
        // handleResult.
        return null;
    }

    /** Gets the background value on the main thread. */
    default boolean onResult(Object result) {
        return handleResult(result);
    }

    default boolean handleResult(Object result) {
        return onPostExecute(result);
    }

    default boolean onPostExecute(Object result) {
        // BackgroundTaskRunner ignores the boolean that onResult returns.
        return false;
    }

    default void onProgress() {
    }

    /** Called on the main thread after onResult. */
    default void onFinished() {
    }

    /** Called instead of onResult when the run was cancelled. */
    default void onCancelled() {
    }

    /** True from beforeRun until the result is delivered or the run is cancelled. */
    default boolean isRunning() {
        // Membership in BackgroundTaskRunner's set of started runs, compared by identity.
        return BackgroundTaskRunner.isRunning(this);
    }
}
