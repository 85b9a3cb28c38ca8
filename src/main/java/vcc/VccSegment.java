/*
 * Mutable record of one virtual-card segment; only the id is fixed at construction, and the other
 * fields start null until filled in.
 */
package vcc;

import java.time.OffsetDateTime;

/** A transport or accommodation of the trip paid with a virtual credit card. */
public class VccSegment {

    public final int id;
    /** "transport" or "accommodation". */
    public String type;
    public String title;
    public String transportType;
    public OffsetDateTime startDate;
    public OffsetDateTime endDate;

    public VccSegment(int id) {
        this.id = id;
    }
}
