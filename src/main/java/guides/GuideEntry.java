/*
 * Immutable record of one guide entry; equality and hashing use the identity fields only.
 */
package guides;

import java.util.Objects;

/** A guide of a trip destination, as listed by the trip's guide list. */
public class GuideEntry {

    public final int guideId;
    public final int destinationId;
    public final int downloadStatus;
    public final String sku;
    public final String name;
    public final String extra;

    public GuideEntry(int guideId, int destinationId, int downloadStatus, String sku, String name, String extra) {
        this.guideId = guideId;
        this.destinationId = destinationId;
        this.downloadStatus = downloadStatus;
        this.sku = sku;
        this.name = name;
        this.extra = extra;
    }

    /** Two entries are the same guide when SKU and ids match. */
    @Override
    public boolean equals(Object other) {
        // Only guideId, destinationId and sku are compared, so two entries that differ only in
        // download status, name or extra are equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof GuideEntry)) {
            return false;
        }
        GuideEntry entry = (GuideEntry) other;
        return guideId == entry.guideId && destinationId == entry.destinationId && Objects.equals(sku, entry.sku);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries always land in the
        // same hash bucket.
        return Objects.hash(guideId, destinationId, sku);
    }
}
