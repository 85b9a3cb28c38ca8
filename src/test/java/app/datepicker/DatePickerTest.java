/*
 * Checks the date pickers built from the main trip's dates. The load tasks read the trip span from
 * ZTI_TRIPROLE_RELATION and show a MaterialDatePicker, the validator limits which days can be
 * picked, and the listeners turn picked UTC-midnight millis into OffsetDateTime values. Tests call
 * doInBackground and onPostExecute directly, then idle the main looper and find the picker by tag.
 * The trip runs from 10:00 on the 3rd to 18:30 on the 5th, so the asserts can tell a kept time
 * from one snapped to the start or end of the day.
 */
package app.datepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import app.util5.SqlDatabase;
import testsupport.Db;

/** Dates: the pickers that open on, and are limited to, the main trip's dates. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    /**
     * Both bounds lie away from midnight, so any snapping shows up in the results.
     */
    private static final OffsetDateTime TRIP_START = OffsetDateTime.parse("2026-03-03T10:00Z");
    private static final OffsetDateTime TRIP_END = OffsetDateTime.parse("2026-03-05T18:30Z");

    private GuidesActivity activity;
    private FragmentManager fm;
    private SqlDatabase db;
    /**
     * Collects every date a listener hands back, in call order, so one list can hold the results
     * of several listeners.
     */
    private final List<OffsetDateTime> picked = new ArrayList<>();

    @Before
    public void setUp() {
        db = Db.fresh();
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    private void seedMainTrip() {
        // Dates are stored as epoch seconds on a voyage 7 row flagged as main.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZISMAIN, ZSTARTDATE, ZENDDATE) VALUES (7, 1, ?, ?)",
                new Object[]{TRIP_START.toEpochSecond(), TRIP_END.toEpochSecond()});
    }

    private static long day(String date) {
        // Returns UTC midnight in epoch millis, the unit MaterialDatePicker uses for selections.
        // For example, day("2026-03-03") is 20515 days × 86400000 = 1772496000000.
        return OffsetDateTime.parse(date + "T00:00Z").toInstant().toEpochMilli();
    }

    private MaterialDatePicker<?> shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDatePicker<?>) fm.findFragmentByTag(tag);
    }

    private void confirm(MaterialDatePicker<?> picker) {
        // confirm_button is a Material library id and not an app R field, so it is looked up by
        // name at runtime.
        int id = activity.getResources().getIdentifier("confirm_button", "id", activity.getPackageName());
        picker.requireDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dateLoadTaskLoadsTripDatesAndShowsPickerThatGivesDayStart() {
        seedMainTrip();
        DateLoadTask task = new DateLoadTask(activity, TRIP_START, TRIP_END, null, true, picked::add, fm);
        Object dates = task.doInBackground();
        // doInBackground returns the seeded row's start and end as a two-element array.
        assertArrayEquals(new OffsetDateTime[]{TRIP_START, TRIP_END}, (OffsetDateTime[]) dates);

        task.onPostExecute(dates);
        MaterialDatePicker<?> picker = shown(LanguageHelper.DATE_PICKER_TAG);
        // The picker opens on the trip's start day at UTC midnight.
        assertEquals(day("2026-03-03"), picker.getSelection());
        confirm(picker);
        // Confirming gives midnight, not the end of the day, because this task was built with true
        // for the start-of-day flag.
        assertEquals(List.of(OffsetDateTime.parse("2026-03-03T00:00Z")), picked);
    }

    @Test
    public void rangeLoadTaskFillsMissingEndsWithTripDates() {
        seedMainTrip();
        List<OffsetDateTime[]> ranges = new ArrayList<>();
        RangeLoadTask task = new RangeLoadTask(activity, fm, TRIP_START, TRIP_END, null, null,
                (s, e) -> ranges.add(new OffsetDateTime[]{s, e}), false, true, true);
        task.onPostExecute(task.doInBackground());

        MaterialDatePicker<?> picker = shown(IntentHelper.RANGE_PICKER_TAG);
        // With both picked ends null, the selection opens on the trip days, from the 3rd to the
        // 5th.
        assertEquals(new Pair<>(day("2026-03-03"), day("2026-03-05")), picker.getSelection());
        confirm(picker);
        // Both confirmed ends come back at UTC midnight.
        assertArrayEquals(new OffsetDateTime[]{OffsetDateTime.parse("2026-03-03T00:00Z"),
                OffsetDateTime.parse("2026-03-05T00:00Z")}, ranges.get(0));
    }

    @Test
    public void rangeLoadTaskWithoutTripOrStartOfDayKeepsRangeOpen() {
        RangeLoadTask noTrip = new RangeLoadTask(activity, fm, null, null, null, null, (s, e) -> { }, false, false, true);
        Object dates = noTrip.doInBackground();
        // With no trip row and no bounds the result is null, yet the range picker still opens,
        // with an empty start.
        assertNull(dates);
        noTrip.onPostExecute(dates);
        assertNull(((Pair<?, ?>) shown(IntentHelper.RANGE_PICKER_TAG).getSelection()).first);
    }

    @Test
    public void validatorAcceptsOnlyTripDaysAndSurvivesParcel() {
        // The trip times are ignored when checking days: 10:00 on the 3rd still admits the 3rd and
        // 18:30 on the 5th admits the 5th, while the 2nd and the 6th are refused.
        DateRangeValidator validator = new DateRangeValidator(TRIP_START, TRIP_END, 0);
        assertFalse(validator.isValid(day("2026-03-02")));
        assertTrue(validator.isValid(day("2026-03-03")));
        assertTrue(validator.isValid(day("2026-03-04")));
        assertTrue(validator.isValid(day("2026-03-05")));
        assertFalse(validator.isValid(day("2026-03-06")));

        Parcel parcel = Parcel.obtain();
        validator.writeToParcel(parcel, 0);
        // The read position has to be rewound to 0, or createFromParcel would start reading after
        // the written data.
        parcel.setDataPosition(0);
        DateRangeValidator copy = DateRangeValidator.CREATOR.createFromParcel(parcel);
        assertEquals(TRIP_START, copy.start);
        assertEquals(TRIP_END, copy.end);
        assertFalse(copy.isValid(day("2026-03-06")));
    }

    @Test
    public void dayBoundaryListenerGivesEndOfDayUnlessStartOfDay() {
        // A time 5 seconds past midnight is snapped. false gives that day's last instant
        // (LocalTime.MAX) and true gives midnight, and the results arrive in that order.
        new DayBoundaryListener(picked::add, null, false).onPositiveButtonClick(day("2026-03-04") + 5_000L);
        new DayBoundaryListener(picked::add, null, true).onPositiveButtonClick(day("2026-03-04") + 5_000L);
        assertEquals(List.of(OffsetDateTime.parse("2026-03-04T00:00Z").with(LocalTime.MAX),
                OffsetDateTime.parse("2026-03-04T00:00Z")), picked);
    }

    @Test
    public void rangeSelectionListenerCopiesTimesOrSnapsBothEnds() {
        List<OffsetDateTime> got = new ArrayList<>();
        RangeCallback callback = (s, e) -> { got.add(s); got.add(e); };
        Pair<Long, Long> range = new Pair<>(day("2026-03-03"), day("2026-03-05"));

        // The three listeners cover three modes: copy the trip's times onto the picked days, snap
        // both ends to midnight, or snap both ends to the end of the day.
        new RangeSelectionListener(true, TRIP_START, TRIP_END, false, callback).onPositiveButtonClick(range);
        new RangeSelectionListener(false, null, null, true, callback).onPositiveButtonClick(range);
        new RangeSelectionListener(false, null, null, false, callback).onPositiveButtonClick(range);

        assertEquals(List.of(
                OffsetDateTime.parse("2026-03-03T10:00Z"), OffsetDateTime.parse("2026-03-05T18:30Z"),
                OffsetDateTime.parse("2026-03-03T00:00Z"), OffsetDateTime.parse("2026-03-05T00:00Z"),
                OffsetDateTime.parse("2026-03-03T00:00Z").with(LocalTime.MAX),
                OffsetDateTime.parse("2026-03-05T00:00Z").with(LocalTime.MAX)), got);
    }
}
