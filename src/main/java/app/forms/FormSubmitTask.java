/*
 * The result handed from execute to onResult is untyped, so onResult receives it as Object.
 */
package app.forms;

/** A form's submit task run by a WaitingButton: validate on the main thread, execute in the background, then onResult on the main thread. */
public interface FormSubmitTask {

    boolean validate();

    Object execute();

    boolean onResult(Object result);
}
