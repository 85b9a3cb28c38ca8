/*
 * Shows a private flight in the shared detail dialog; unlike Flight, it can get the Edit button.
 */
package app.transport.detail;

/** Detail of a private flight item. */
public class PrivateFlightDetailDialog extends TransportDetailDialog {

    public PrivateFlightDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Private flight";
    }
}
