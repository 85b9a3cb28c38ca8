/*
 * Shows ground transport in the shared detail dialog, under the heading "Ground transport".
 */
package app.transport.detail;

/** Detail of a ground transport item. */
public class GroundTransportDetailDialog extends TransportDetailDialog {

    public GroundTransportDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Ground transport";
    }
}
