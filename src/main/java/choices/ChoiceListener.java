/*
 * Four separate callbacks let the caller tell the close button apart from a back press or a touch
 * outside.
 */
package choices;

/** The answers a question dialog can get. */
public interface ChoiceListener {

    void onAccepted();

    void onDeclined();

    /** The close button. */
    void onClosed();

    /** Back or a touch outside the dialog. */
    void onCancelled();
}
