/*
 * Shows a transfer in the shared detail dialog, under the heading "Transfer".
 */
package app.transport.detail;

/** Detail of a transfer item. */
public class TransferDetailDialog extends TransportDetailDialog {

    public TransferDetailDialog() {
    }

    @Override
    protected String heading() {
        return "Transfer";
    }
}
