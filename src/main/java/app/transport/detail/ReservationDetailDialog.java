/*
 * Shows a reservation in the shared detail dialog, under the heading "Reservation".
 */
package app.transport.detail;

/** Detail of a reservation item. */
public class ReservationDetailDialog extends TransportDetailDialog {

    public ReservationDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Reservation";
    }
}
