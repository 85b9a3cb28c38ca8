package accommodation;

import java.time.OffsetDateTime;

/**
 * Pairs an OffsetDateTime array with a nullable Double; the fields are final, but the array is
 * stored as given.
 */
public final class DateRangeInfo {
    public final Double value;
    public final OffsetDateTime[] dates;

    public DateRangeInfo(OffsetDateTime[] offsetDateTimeArr, Double d) {
        this.value = d;
        this.dates = offsetDateTimeArr;
    }
}
