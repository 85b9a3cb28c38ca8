/*
 * Shows a cruise in the shared detail dialog, under the heading "Cruise".
 */
package app.transport.detail;

/** Detail of a cruise item. */
public class CruiseDetailDialog extends TransportDetailDialog {

    public CruiseDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Cruise";
    }
}
