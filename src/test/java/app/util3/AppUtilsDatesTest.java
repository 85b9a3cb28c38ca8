/*
 * Checks the date and time helpers in app.util3.AppUtils, plus isYesterday from util6. It covers
 * converting epochs, zones and text, comparing and clamping dates, finding a trip day's index,
 * formatting date-range labels, building the voyage intent and removing one trip's notifications.
 * Values are built from ISO strings through at and local, so each expectation reads as text. Tests
 * that depend on the present use now() and check only coarse bounds.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import app.common.AuthHelper;
import app.util5.SqlDatabase;
import testsupport.Db;

/** Dates: the trip date helpers of app.util3.AppUtils (and util6's isYesterday). */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsDatesTest {

    private static OffsetDateTime at(String iso) {
        return OffsetDateTime.parse(iso);
    }

    private static LocalDateTime local(String iso) {
        return LocalDateTime.parse(iso);
    }

    @Test
    public void convertsEpochsZonesAndText() {
        // The same epoch second reads as 13:00 at +01:00 in the Paris zone, as 12:00 UTC as an
        // offset date-time, and as a local date-time with the UTC wall time.
        long epoch = at("2026-01-10T12:00Z").toEpochSecond();
        assertEquals(at("2026-01-10T13:00+01:00"), AppUtils.toOffsetDateTime2(epoch, "Europe/Paris"));
        assertEquals(at("2026-01-10T12:00Z"), AppUtils.epochToOffsetDateTime(epoch));
        assertEquals(local("2026-01-10T12:00"), AppUtils.epochToLocalDateTime(epoch));
        // A LocalDate becomes midnight UTC when the zone text is empty, while unparseable text
        // throws IllegalArgumentException.
        assertEquals(at("2026-01-10T00:00Z"), AppUtils.toOffsetDateTime2(LocalDate.of(2026, 1, 10), ""));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.toOffsetDateTime2("x", null));
        assertNull(AppUtils.toOffsetDateTimes(null));
        assertEquals(LocalTime.of(9, 30), AppUtils.parseTime("09:30"));
        assertNull(AppUtils.parseTime(""));
        // Text ending in Z is shifted into the given zone, so 10:00 UTC becomes 12:00 at +02:00.
        // Text with no offset gets the zone's offset, here +00:00.
        assertEquals("2026-07-01T10:00:00+02:00",
                AppUtils.formatDateTimeWithZone("2026-07-01T10:00:00Z", ZoneId.of("Europe/Paris")));
        assertEquals("2026-07-01T10:00:00+00:00", AppUtils.formatDateTimeWithZone("2026-07-01T10:00:00", ZoneId.of("UTC")));
        assertEquals(-1L, AppUtils.toEpochSeconds(null));
        assertEquals(at("2026-01-10T00:00Z").toEpochSecond(), AppUtils.toEpochSeconds(LocalDate.of(2026, 1, 10)));
        // epochDifference subtracts the first argument from the second: 3600 minus 7200 gives
        // minus one hour.
        assertEquals(Duration.ofHours(-1), AppUtils.epochDifference(7200, 3600));
        OffsetDateTime today = AppUtils.todayStartUtc();
        assertEquals(LocalTime.MIDNIGHT, today.toLocalTime());
        assertEquals(LocalDate.now(), today.toLocalDate());
    }

    @Test
    public void comparesDatesAndRanges() {
        // a is 23:00 and b is 11:00 two calendar days later, 36 hours apart. Counting whole days
        // gives 1, rounding 1.5 days gives 2, and truncating both to their days also gives 2.
        OffsetDateTime a = at("2026-03-01T23:00Z");
        OffsetDateTime b = at("2026-03-03T11:00Z");
        assertEquals(1L, AppUtils.daysBetween(a, b));
        assertEquals(2L, AppUtils.daysBetweenRounded(a, b));
        assertEquals(2L, AppUtils.daysBetweenTruncated(a, b));
        // A null on either side gives zero, or Duration.ZERO, instead of an exception.
        assertEquals(0L, AppUtils.daysBetweenRounded(null, b));
        assertEquals(Duration.ZERO, AppUtils.durationBetween(a, null));
        assertTrue(AppUtils.durationUntil(OffsetDateTime.now().plusHours(2)).toMinutes() > 100);
        assertEquals(a, AppUtils.minOffset(b, a));
        assertEquals(b, AppUtils.maxOffset(a, b));
        // minLocal returns null when its first argument is null.
        assertNull(AppUtils.minLocal(null, local("2026-03-01T00:00")));
        assertEquals(local("2026-03-02T00:00"), AppUtils.maxLocal(local("2026-03-01T00:00"), local("2026-03-02T00:00")));
        // Ends are inclusive; a null end gives false.
        assertTrue(AppUtils.isWithinRange(local("2026-03-01T00:00"), local("2026-03-01T00:00"), local("2026-03-02T00:00")));
        assertFalse(AppUtils.isWithinRange(local("2026-03-03T00:00"), local("2026-03-01T00:00"), local("2026-03-02T00:00")));
        assertFalse(AppUtils.isBetweenInclusive(local("2026-03-01T00:00"), null, local("2026-03-02T00:00")));
        // Instants are compared, whatever their offsets.
        assertTrue(AppUtils.isBetweenInclusiveOffset(at("2026-03-01T01:00+01:00"), at("2026-03-01T00:00Z"), b));
        // 12:00 at +01:00 is 11:00 UTC, which is exactly b, so the inclusive end still matches.
        assertTrue(AppUtils.isWithinOffsetRange(at("2026-03-03T12:00+01:00"), a, b));
        assertEquals(local("2026-03-01T00:00"), AppUtils.truncateToDayLocal(local("2026-03-01T17:45")));
        // Truncating keeps the offset: 03:00 at +05:00 becomes midnight at +05:00, not midnight
        // UTC.
        assertEquals(at("2026-03-01T00:00+05:00"), AppUtils.truncateToDayOffset(at("2026-03-01T03:00+05:00")));
        // Three days back counts as older than two days, but one day back does not.
        assertTrue(AppUtils.isOlderThanTwoDays(LocalDateTime.now().minusDays(3)));
        assertFalse(AppUtils.isOlderThanTwoDays(LocalDateTime.now().minusDays(1)));
        assertTrue(app.util6.AppUtils.isYesterday(new Date(System.currentTimeMillis() - 86_400_000L)));
        assertFalse(app.util6.AppUtils.isYesterday(new Date()));
    }

    @Test
    public void findsDayIndexInTripPager() {
        // days holds three consecutive midnights. indexOfDate counts whole days from the first
        // one: evening of the second day gives 1, two days before the first gives -2, two days
        // past the last gives 4, and a null date gives 0.
        LocalDateTime[] days = {local("2026-03-01T00:00"), local("2026-03-02T00:00"), local("2026-03-03T00:00")};
        assertEquals(1, AppUtils.indexOfDate(local("2026-03-02T18:00"), days));
        assertEquals(-2, AppUtils.indexOfDate(local("2026-02-27T10:00"), days));
        assertEquals(4, AppUtils.indexOfDate(local("2026-03-05T10:00"), days));
        assertEquals(0, AppUtils.indexOfDate(null, days));
        // A time late on a day maps to that day, the day before the first maps to -1, and a time
        // three days past the last maps to 5.
        assertEquals(2, AppUtils.dayIndexLocal(local("2026-03-03T23:00"), days));
        assertEquals(-1, AppUtils.dayIndexLocal(local("2026-02-28T23:00"), days));
        assertEquals(5, AppUtils.dayIndexLocal(local("2026-03-06T01:00"), days));

        OffsetDateTime[] starts = {at("2026-03-01T00:00Z"), at("2026-03-02T00:00Z"), at("2026-03-03T00:00Z")};
        // dayIndexOffset picks the start at or before the time; a time one day before the first
        // start gives -1, and a time past the last start gives 3, one beyond the last index.
        assertEquals(1, AppUtils.dayIndexOffset(at("2026-03-02T12:00Z"), starts));
        assertEquals(-1, AppUtils.dayIndexOffset(at("2026-02-28T12:00Z"), starts));
        assertEquals(3, AppUtils.dayIndexOffset(at("2026-03-04T12:00Z"), starts));

        OffsetDateTime from = at("2026-03-01T08:00Z");
        OffsetDateTime to = at("2026-03-03T08:00Z");
        // dayIndexInRange counts calendar days from 1 starting at the range start: the evening of
        // the first day is 1 and the evening of the last day is 3. A time after the range, or a
        // null time, gives -1.
        assertEquals(1, AppUtils.dayIndexInRange(at("2026-03-01T20:00Z"), from, to));
        assertEquals(3, AppUtils.dayIndexInRange(at("2026-03-03T20:00Z"), from, to));
        assertEquals(-1, AppUtils.dayIndexInRange(at("2026-03-04T01:00Z"), from, to));
        assertEquals(-1, AppUtils.dayIndexInRange(null, from, to));
    }

    @Test
    public void formatsDateRangeLabels() {
        DateTimeFormatter date = DateTimeFormatter.ofPattern("d MMM");
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm");
        OffsetDateTime start = at("2026-03-01T09:00Z");
        OffsetDateTime sameDay = at("2026-03-01T17:30Z");
        OffsetDateTime later = at("2026-03-04T11:15Z");
        // Without times, a same-day range shows one date, and a range across days joins the two
        // dates with a hyphen.
        assertEquals("1 Mar", AppUtils.formatDateRange(start, sameDay, false, false, null, null, date, time, false));
        assertEquals("1 Mar - 4 Mar", AppUtils.formatDateRange(start, later, false, false, null, null, date, time, false));
        // With times, a same-day range writes the date once and joins the times with a hyphen,
        // while a range across days joins date-and-time pairs with a bullet. When the end-time
        // flag is false, the end's time is left out, and a same-day end is dropped entirely.
        assertEquals("1 Mar, 09:00", AppUtils.formatDateRange(start, start, true, true, null, null, date, time, false));
        assertEquals("1 Mar, 09:00 - 17:30", AppUtils.formatDateRange(start, sameDay, true, true, null, null, date, time, false));
        assertEquals("1 Mar, 09:00", AppUtils.formatDateRange(start, sameDay, true, false, null, null, date, time, false));
        assertEquals("1 Mar, 09:00 \u2022 4 Mar, 11:15", AppUtils.formatDateRange(start, later, true, true, null, null, date, time, false));
        assertEquals("1 Mar, 09:00 \u2022 4 Mar", AppUtils.formatDateRange(start, later, true, false, null, null, date, time, false));
        // A null end shows only the start, while a null start gives an empty string.
        assertEquals("1 Mar, 09:00", AppUtils.formatDateRange(start, null, true, false, null, null, date, time, false));
        assertEquals("", AppUtils.formatDateRange(null, later, true, false, null, null, date, time, false));
    }

    @Test
    public void createsVoyageIntent() {
        // The voyage id goes into the VOYAGE_ID extra, and the given action and activity class are
        // set on the intent.
        Intent intent = AppUtils.createVoyageIntent(42, "OPEN_TRIP",
                com.velbevik.view.container.GuidesActivity.class, RuntimeEnvironment.getApplication());
        assertEquals("OPEN_TRIP", intent.getAction());
        assertEquals(42, intent.getIntExtra("VOYAGE_ID", -1));
        assertEquals(com.velbevik.view.container.GuidesActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void cancelVoyageNotificationsRemovesOnlyThatTripsRows() {
        SqlDatabase db = Db.fresh();
        AuthHelper.setUserId(RuntimeEnvironment.getApplication(), 3);
        // Two trips of user 3 get a notification row and a schedule row each; cancelling trip 5
        // must leave only trip 6's row in both tables.
        db.execSQL("INSERT INTO ZNOTIFICATION (ZUSERID, ZVOYAGEID) VALUES (3, 5), (3, 6)");
        db.execSQL("INSERT INTO ZSCHEDULENOTIFICATIONRELATION (ZVOYAGEID) VALUES (5), (6)");

        AppUtils.cancelVoyageNotifications(5, RuntimeEnvironment.getApplication());

        for (String table : new String[]{"ZNOTIFICATION", "ZSCHEDULENOTIFICATIONRELATION"}) {
            try (Cursor c = db.rawQuery("SELECT ZVOYAGEID FROM " + table, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals(6, c.getInt(0));
            }
        }
    }
}
