/*
 * Tests the date helpers of TripQueries under Robolectric. Range labels are built from epoch
 * milliseconds, day titles come from a DayHeader cursor row or the localized Day string, and day
 * counts are taken between two OffsetDateTime values. Years are derived from the current UTC year,
 * so the expectations hold whatever year the test runs.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import days.DayHeader;
import pairs.ValuePair;

/** Dates: the trip date labels, day titles and day count of app.trip.data.TripQueries. */
@RunWith(RobolectricTestRunner.class)
public class TripQueriesDatesTest {

    /**
     * Converts a date to epoch milliseconds at noon UTC. Noon falls on the same calendar date at
     * every offset from -12:00 to +12:00, so the expected labels do not shift with the zone the
     * labels are read in.
     */
    private static long millis(LocalDate day) {
        return day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Test
    public void dateRangeLabelShowsYearOnlyOutsideThisYear() {
        // The year is read at run time. In the same current year, neither label carries a year.
        // For a past year, only the end label does. For a range crossing into next year, both do.
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        long thisMar3 = millis(LocalDate.of(year, 3, 3));
        long thisMar9 = millis(LocalDate.of(year, 3, 9));
        long nextJan2 = millis(LocalDate.of(year + 1, 1, 2));
        long lastMar3 = millis(LocalDate.of(year - 1, 3, 3));
        long lastMar9 = millis(LocalDate.of(year - 1, 3, 9));

        ValuePair same = TripQueries.formatDateRange(thisMar3, thisMar9);
        assertEquals("Mar 3", same.first);
        assertEquals("Mar 9", same.second);
        ValuePair past = TripQueries.formatDateRange(lastMar3, lastMar9);
        assertEquals("Mar 3", past.first);
        assertEquals("Mar 9, " + (year - 1), past.second);
        ValuePair across = TripQueries.formatDateRange(thisMar3, nextJan2);
        assertEquals("Mar 3, " + year, across.first);
        assertEquals("Jan 2, " + (year + 1), across.second);
        // A null start gives a null first label, while the end label still shows its past year.
        ValuePair onlyEnd = TripQueries.formatDateRange(null, lastMar9);
        assertNull(onlyEnd.first);
        assertEquals("Mar 9, " + (year - 1), onlyEnd.second);
        assertEquals("Mar 3", TripQueries.formatDate(thisMar3));
    }

    @Test
    public void dayTitleIsCustomTitleOrNumberedDay() {
        Application app = RuntimeEnvironment.getApplication();
        // The expected prefix is the localized Day resource, upper-cased. Day indexes count from
        // zero, so index 2 prints "3" and index 0 prints "1".
        String day = app.getString(com.acis.guides.R.string.Day).toUpperCase();
        assertEquals(day + " 3", TripQueries.dayTitle(2, null, app));
        assertEquals(day + " 1", TripQueries.dayLabel(header(null, null), 0, app));
        // A custom title in ZA_ZNAME_TRADUCTION wins over ZA_ZNAME. With only ZA_ZNAME set,
        // dayLabel returns that name whatever the index is.
        assertEquals("Lisboa", TripQueries.dayTitle(0, header("Lisboa", "Lisbon"), app));
        assertEquals("Lisbon", TripQueries.dayLabel(header(null, "Lisbon"), 4, app));
    }

    /**
     * Builds a DayHeader from a one-row MatrixCursor. moveToFirst places the cursor on that row
     * before the constructor reads it.
     */
    private static DayHeader header(String custom, String name) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"ZA_ZNAME_TRADUCTION", "ZA_ZNAME"});
        cursor.addRow(new Object[]{custom, name});
        cursor.moveToFirst();
        return new DayHeader(cursor);
    }

    @Test
    public void numberOfDaysCountsSameDayAsOne() {
        // The count is inclusive and ignores argument order: March 1 to March 5 gives 5 either
        // way, the same instant gives 1, and a null start gives -1.
        OffsetDateTime start = OffsetDateTime.parse("2026-03-01T00:00Z");
        assertEquals(1, TripQueries.numberOfDays(start, start));
        assertEquals(5, TripQueries.numberOfDays(start, OffsetDateTime.parse("2026-03-05T00:00Z")));
        assertEquals(5, TripQueries.numberOfDays(OffsetDateTime.parse("2026-03-05T00:00Z"), start));
        assertEquals(-1, TripQueries.numberOfDays(null, start));
    }
}
