/*
 * A journal day keyed only by its date. equals and hashCode ignore journalId, so two entries for
 * the same day with different journal ids are equal and collide in sets and maps.
 */
package app.journal;

import java.time.LocalDate;
import java.util.Objects;

/** One day of the trip journal; two entries are equal when they are for the same day. */
public final class JournalDate {

    public LocalDate date;
    public int journalId;

    public JournalDate(LocalDate date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JournalDate)) {
            return false;
        }
        return Objects.equals(date, ((JournalDate) other).date);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date);
    }

    @Override
    public String toString() {
        // Prints the date, or "null" when none is set.
        return String.valueOf(date);
    }
}
