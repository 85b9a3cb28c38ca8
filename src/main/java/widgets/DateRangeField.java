/*
 * A text view that displays a DateRange. Once bound, a click opens the date-range picker by
 * running a RangeLoadTask. The picked start and end are written back into the same DateRange
 * object the caller passed, the text is redrawn, and only then is the callback told.
 * setPickerEnabled both gates the click and sets the view's enabled state.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import app.datepicker.RangeLoadTask;
import app.datepicker.RangeCallback;
import dates.DateRange;

/** Shows a date range; a click opens the date-range picker (RangeLoadTask) unless the picker is disabled. */
public class DateRangeField extends AppCompatTextView {

    private boolean pickerEnabled = true;

    public DateRangeField(Context context) {
        super(context);
    }

    public DateRangeField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateRangeField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Opens the picker on clicks, for the range given, reporting the chosen days to callback. */
    public void bind(final DateRange range, final String title, final FragmentManager fragmentManager,
                     final RangeCallback callback) {
        // The current range is drawn right away. The new click listener replaces any earlier one,
        // so binding again switches to the new range.
        show(range);
        setOnClickListener(v -> {
            // The flag is checked at click time, so changing it later needs no rebind.
            if (pickerEnabled) {
                // the picker opens on the range, its missing ends set to the main trip's dates
                new RangeLoadTask(activity(), fragmentManager, null, null, range.start, range.end,
                        (start, end) -> {
                            // The range object is changed in place, so the caller's DateRange
                            // holds the new dates too.
                            range.start = start;
                            range.end = end;
                            show(range);
                            callback.onRangeSelected(start, end);
                        }, false, true, true).execute();
            }
        });
    }

    /** Writes the range as "first – last" in the medium date style. */
    public void show(DateRange range) {
        // MEDIUM dates follow the default locale.
        DateTimeFormatter format = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        OffsetDateTime start = range.start;
        OffsetDateTime end = range.end;
        // A range missing either end shows as empty text instead of half a range.
        if (start == null || end == null) {
            setText("");
            return;
        }
        // The two dates are joined by an en dash with a space on each side.
        setText(format.format(start) + " \u2013 " + format.format(end));
    }

    private android.app.Activity activity() {
        Context context = getContext();
        // Walks down through ContextWrapper layers, such as a themed wrapper, until it reaches the
        // Activity that hosts the view.
        while (context instanceof android.content.ContextWrapper && !(context instanceof android.app.Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return (android.app.Activity) context;
    }

    public void setPickerEnabled(boolean enabled) {
        pickerEnabled = enabled;
        // setEnabled also changes how the text is drawn and stops the view from taking clicks.
        setEnabled(enabled);
    }
}
