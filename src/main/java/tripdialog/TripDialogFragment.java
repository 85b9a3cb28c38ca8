/*
 * Builds a dialog view in code that shows one destination's name and date range from the local
 * database, with an OK button that dismisses it. The destination id arrives as the string argument
 * KY_DATA. The cursor is read once while the view is built, so later changes to the row are not
 * shown.
 */
package tripdialog;

import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.util.Date;

import app.trip.data.TripQueries;
import app.util.MapAppUtils;
import app.util5.SqlDatabase;

/** Full-screen view of one trip item, the destination with the id in KY_DATA: its name and dates (MODE_KEY tells how it was opened). */
public class TripDialogFragment extends DialogFragment {

    public TripDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp in pixels for the current screen density.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(requireContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(title);
        TextView dates = new TextView(requireContext());
        root.addView(dates);
        // KY_DATA must be present and numeric, or Integer.parseInt throws NumberFormatException
        // and no view is built; try-with-resources closes the cursor and skips the close when it
        // is null.
        try (Cursor cursor = TripQueries.queryDestination(Integer.parseInt(requireArguments().getString("KY_DATA")),
                SqlDatabase.getInstance(requireContext()))) {
            if (cursor != null && cursor.moveToFirst()) {
                title.setText(MapAppUtils.getStringColumn("ZTIDES_ZNAME", cursor));
                long start = MapAppUtils.getLongColumn("ZTIDES_ZSTARTDATE", cursor);
                // Dates are stored in epoch seconds and multiplied by 1000 for Date. A start of 0
                // or less leaves the date line empty, and the end date is formatted without such a
                // check.
                if (start > 0) {
                    DateFormat format = DateFormat.getDateInstance();
                    dates.setText(format.format(new Date(start * 1000)) + " - "
                            + format.format(new Date(MapAppUtils.getLongColumn("ZTIDES_ZENDDATE", cursor) * 1000)));
                }
            }
        }
        Button close = new Button(requireContext());
        close.setText(android.R.string.ok);
        // dismissAllowingStateLoss does not throw when the click comes after the fragment's state
        // was saved.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        root.addView(close);
        return root;
    }
}
