/*
 * Mutable fields describing one opened destination, which DestinationOpener and DestinationStore
 * fill in after construction.
 */
package app.trip;

/** The trip destination a guide screen is opened on. */
public final class DestinationRecord {

    public String guideSku;
    public int destinationId;
    public int voyageId;
    /** POI to focus on opening, -1 for none. */
    public int focusPoiId = -1;

    public DestinationRecord() {
    }
}
