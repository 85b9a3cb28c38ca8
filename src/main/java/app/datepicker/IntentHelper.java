/*
 * Static helpers for the date-picker package and for screens elsewhere. openDateRange builds a
 * Material date-range picker and hands the confirmed range to a RangeSelectionListener, which
 * passes it on to the caller's RangeCallback. It borrows day conversion and the opening day from
 * LanguageHelper, and it limits pickable days with a DateRangeValidator. launch opens a share
 * chooser, and setupList picks a RecyclerView layout manager from a column count. None of the
 * methods keep state between calls.
 */
package app.datepicker;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.time.OffsetDateTime;

/** Helpers reached through the date-picker package: opening the date-range picker, and others' helpers. */
public final class IntentHelper {

    /** Fragment tag of the date-range picker. */
    public static final String RANGE_PICKER_TAG = "date_range_picker";

    private IntentHelper() {
    }

    /**
     * Opens a Material date-range picker titled {@code title} (the picker's own title when null).
     * With both calendar bounds given, only the days from {@code calendarStart} to
     * {@code calendarEnd} (inclusive) can be picked. The picker opens on the range
     * {@code rangeStart}..{@code rangeEnd} when both are given. The picked range goes to
     * {@code listener} through {@link RangeSelectionListener}: with {@code useTime} the hour and
     * minute of rangeStart/rangeEnd are kept, otherwise both ends go to 00:00 when
     * {@code startOfDay} is set and to the end of the day when it is not.
     */
    public static void openDateRange(String title, OffsetDateTime calendarStart, OffsetDateTime calendarEnd,
                                     OffsetDateTime rangeStart, OffsetDateTime rangeEnd, boolean useTime,
                                     boolean startOfDay, RangeCallback listener, FragmentManager fragmentManager) {
        // Showing the picker commits a fragment transaction, and that throws once the manager's
        // state is saved, so the call does nothing instead.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        if (title != null) {
            builder.setTitleText(title);
        }
        // The initial selection is set only when both ends are known, because a range pair cannot
        // be half-filled here; each end becomes its UTC-midnight day value.
        if (rangeStart != null && rangeEnd != null) {
            builder.setSelection(new Pair<>(LanguageHelper.dayMillis(rangeStart), LanguageHelper.dayMillis(rangeEnd)));
        }
        // Bounds apply only when both are given. The calendar then opens on the month of
        // rangeStart if it falls inside them, else on calendarStart; a null rangeStart also opens
        // at calendarStart.
        if (calendarStart != null && calendarEnd != null) {
            builder.setCalendarConstraints(new CalendarConstraints.Builder()
                    .setStart(LanguageHelper.dayMillis(calendarStart))
                    .setEnd(LanguageHelper.dayMillis(calendarEnd))
                    .setOpenAt(LanguageHelper.openAtWithin(rangeStart, calendarStart, calendarEnd))
                    .setValidator(new DateRangeValidator(calendarStart, calendarEnd, 1))
                    .build());
        }
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        // The listener gets rangeStart and rangeEnd as well as the flags, so it can carry their
        // hour and minute over to the picked days when useTime is set.
        picker.addOnPositiveButtonClickListener(
                new RangeSelectionListener(useTime, rangeStart, rangeEnd, startOfDay, listener));
        picker.show(fragmentManager, RANGE_PICKER_TAG);
    }

    /** Lets the user pick the app that receives the share intent (ACTION_SEND). */
    public static void launch(android.content.Intent intent, androidx.fragment.app.FragmentActivity activity) {
        // A finishing or destroyed activity cannot start another one, so those cases return
        // without any effect.
        if (intent == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            // The chooser is titled with the intent's subject extra; when there is none, the title
            // is null.
            activity.startActivity(android.content.Intent.createChooser(intent,
                    intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT)));
        } catch (android.content.ActivityNotFoundException e) {
            // When no installed app can take the intent, the exception's message is shown to the
            // user instead of crashing.
            app.util4.AppHelper.showErrorText(e.getMessage(), activity);
        }
    }

    /**
     * Gives a list its layout: one column ({@code spanCount} 1) as a vertical list, more as a
     * grid; {@code reverse} lays the items out from the end.
     */
    public static void setupList(androidx.recyclerview.widget.RecyclerView recyclerView, boolean reverse, int spanCount,
                                 android.content.Context context) {
        // Zero or negative span counts also get the single-column list; the reverse flag maps to
        // the manager's reverseLayout.
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context,
                    androidx.recyclerview.widget.RecyclerView.VERTICAL, reverse));
        } else {
            recyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(context, spanCount,
                    androidx.recyclerview.widget.RecyclerView.VERTICAL, reverse));
        }
    }
}
