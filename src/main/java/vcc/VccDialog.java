/*
 * Lists the main trip's virtual-card segments in a scrolling dialog. Each cursor row becomes a
 * VccSegment through TripQueries.readVccSegment, then a text block of title, transport type or
 * type, and date range. A row counter decides whether the empty message shows, and an OK button
 * dismisses the dialog.
 */
package vcc;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import screens.SimpleViews;

/** The main trip's segments paid with a virtual credit card. */
public class VccDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Virtual_cards));
        // Medium date with short time, in the device locale.
        DateTimeFormatter format = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
        int count = 0;
        try (Cursor cursor = TripQueries.queryVccSegments(SqlDatabase.getInstance(requireContext()))) {
            // A null cursor ends the loop at once, leaving count 0 so the empty message shows.
            while (cursor != null && cursor.moveToNext()) {
                VccSegment segment = TripQueries.readVccSegment(cursor);
                StringBuilder text = new StringBuilder(segment.title == null ? "" : segment.title);
                // Falls back to the segment type when no transport type is set.
                text.append("\n").append(segment.transportType == null ? segment.type : segment.transportType);
                if (segment.startDate != null) {
                    text.append("\n").append(segment.startDate.format(format));
                    // The end date is shown only after a start date.
                    if (segment.endDate != null) {
                        text.append(" - ").append(segment.endDate.format(format));
                    }
                }
                SimpleViews.text(column, text);
                count++;
            }
        }
        if (count == 0) {
            SimpleViews.text(column, getString(R.string.No_virtual_card));
        }
        SimpleViews.button(column, getString(android.R.string.ok), v -> dismiss());
        return SimpleViews.scroll(column);
    }
}
