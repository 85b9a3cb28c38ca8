/*
 * Maps visit periods to the integers stored in ZVISIT.ZPERIODTYPE; persist id, not the ordinal.
 */
package types;

/** Period of an itinerary visit (ZVISIT.ZPERIODTYPE). */
public enum PeriodType {
    DAY(0),
    MORNING(1),
    AFTERNOON(2),
    EVENING(3);

    public final int id;

    PeriodType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
