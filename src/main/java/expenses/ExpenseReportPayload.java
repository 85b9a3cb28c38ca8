/*
 * A mutable holder, filled field by field, with what the report e-mail needs: the receipt zip's
 * location and upload key, the destination address, the language and the trip.
 */
package expenses;

/** What the expense report e-mail needs, built by the report task (ActionDispatcher). */
public class ExpenseReportPayload {

    /** S3 key of the receipts zip ("user_pictures/<user>/voyages/<voyage>/receipts.zip"). */
    public String uploadKey;
    /** Local path of the receipts zip. */
    public String zipPath;
    /** The e-mail address the report goes to. */
    public String reportData;
    /** The app's language, the report's language. */
    public String language;
    /**
     * The trip the report covers.
     */
    public int voyageId;

    public ExpenseReportPayload() {
    }
}
