/*
 * The flight detail dialog; the base class shows no Edit button for this kind.
 */
package app.transport.detail;

/** Detail of a flight item. */
public class FlightDetailDialog extends TransportDetailDialog {

    public FlightDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Flight";
    }
}
