/*
 * Lists the booking types available for the main trip as clickable rows, read from the local
 * database when the view is built. Each row sends a DeepLinkMessage through
 * TripQueries.handleMenuItem and closes the dialog; when there are no rows, a no-option text is
 * shown instead.
 */
package bookingoptions;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;

import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import screens.SimpleViews;
import trips.DeepLinkMessage;

/** What the main trip's agency can book (its booking ancillaries); a choice opens the booking page. */
public class BookingOptionsDialog extends DialogFragment {

    /**
     * Joins group ancillaries to their ancillary by trip id and custom flag, to voyages by group,
     * and to trip roles by voyage. It keeps the main trip's rows of nine listed types, one row per
     * type, sorted by type.
     */
    static final String QUERY = "select distinct zancillary.ztype from zgroupancillary "
            + "left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM "
            + "left join ZVOYAGE on zgroupancillary.zgroupid=zvoyage.zgroupid "
            + "left join ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.ZVOYAGEID=ZVOYAGE.ZIDMTRIP "
            + "where ZTI_TRIPROLE_RELATION.zismain=1 and zancillary.ztype in ('flights', 'accommodation', 'car_rental', "
            + "'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others') order by zancillary.ztype";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Booking_options));
        int count = 0;
        // The try-with-resources block closes the cursor even when building a row throws.
        try (Cursor cursor = SqlDatabase.getInstance(requireContext()).rawQuery(QUERY, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String type = cursor.getString(0);
                // Capitalises the first letter and turns underscores into spaces, so car_rental
                // becomes Car rental.
                String label = type.substring(0, 1).toUpperCase() + type.substring(1).replace('_', ' ');
                SimpleViews.row(column, label, v -> {
                    TripQueries.handleMenuItem(false, new DeepLinkMessage(-1, label, "mtrip://book_new_trip"),
                            requireActivity());
                    dismiss();
                });
                count++;
            }
        }
        // count stays zero when the cursor was null or returned no rows.
        if (count == 0) {
            SimpleViews.text(column, getString(R.string.No_booking_option));
        }
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }
}
