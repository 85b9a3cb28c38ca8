/*
 * Shows a car rental in the shared detail dialog, under the heading "Car rental".
 */
package app.transport.detail;

/** Detail of a car rental item. */
public class CarRentalDetailDialog extends TransportDetailDialog {

    public CarRentalDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Car rental";
    }
}
