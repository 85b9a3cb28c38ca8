/*
 * An immutable event carrying an action code and an optional payload. The isAction overloads let a
 * receiver test the code against one or two values.
 */
package events;

/** An app event: an action code with optional data, posted through tasks.EventBus. */
public class ActionEvent {

    public final int action;
    public final Object data;

    public ActionEvent(int action, Object data) {
        this.action = action;
        this.data = data;
    }

    public boolean isAction(int code) {
        return action == code;
    }

    /** True for either code. */
    public boolean isAction(int code, int otherCode) {
        return action == code || action == otherCode;
    }
}
