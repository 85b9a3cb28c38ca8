/*
 * Declares the steps only. handleResponse receives whatever doInBackground returned, so an
 * implementation must use the same type for that Object in both places.
 */
package tasks;

/**
 * A form's waiting task, run by a WaitingButton: validateInput and disableInput on the main
 * thread, doInBackground on a background thread, handleResponse with its result on the main thread.
 */
public interface TaskCallback {

    boolean validateInput();

    /** Called before the work starts (disables the inputs while it runs). */
    void disableInput();

    Object doInBackground();

    boolean handleResponse(Object result);
}
