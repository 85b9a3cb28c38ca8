/*
 * Lists the documents related to the main trip role as numbered rows and opens a tapped one in an
 * authorized web view at the backend's documents address. show stores its options in the
 * arguments. onCreateView runs one query built from them, adds a row per document and shows a "no
 * document" line when none is found.
 */
package documents;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import config.ApiConfig;
import dialogs.FragmentHelper;
import screens.SimpleViews;

/**
 * The main trip's documents (ZDOCUMENT rows related to the trip role); a tap opens the document,
 * signed in.
 */
public class GuideDocumentsDialog extends FragmentHelper {

    static final String KEY_DESTINATION = "destination_id";
    static final String KEY_FROM_GUIDE = "from_guide";
    static final String KEY_BEFORE_ONLY = "before_only";
    static final String KEY_TITLE = "title";

    /**
     * @param destinationId  destination the documents belong to, -1 for the whole trip
     * @param fromGuide      opened from a guide screen
     * @param beforeTripOnly only the documents to read before the trip
     * @param title          dialog title
     */
    public static void show(int destinationId, boolean fromGuide, boolean beforeTripOnly, Object unused, String title,
                            FragmentManager fragmentManager) {
        // Only one instance is open at a time, keyed by the class.
        String tag = GuideDocumentsDialog.class.toString();
        dismissByTag(fragmentManager, tag);
        GuideDocumentsDialog dialog = new GuideDocumentsDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_DESTINATION, destinationId);
        args.putBoolean(KEY_FROM_GUIDE, fromGuide);
        args.putBoolean(KEY_BEFORE_ONLY, beforeTripOnly);
        args.putString(KEY_TITLE, title);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout column = SimpleViews.column(requireContext());
        String title = args.getString(KEY_TITLE);
        // A null or empty title falls back to the Documents string.
        SimpleViews.title(column, title == null || title.isEmpty() ? getString(R.string.Documents) : title);
        // trip documents are model type 15, destination documents 16
        int destinationId = args.getInt(KEY_DESTINATION, -1);
        // Only relations of the main role count. The "is not null" test drops relations with no
        // matching ZDOCUMENT row despite the left joins, and distinct removes a document linked
        // twice. Any id above 0 picks type 16, so 0 and -1 both list trip documents. Descending
        // position puts "before" ahead of "after", and within each position the ids rise.
        String sql = "select distinct ZDOCUMENT.ZIDMTRIP, ZDOCUMENT.ZPOSITION FROM ZTI_TRIPROLE_RELATION "
                + "LEFT JOIN ZDOCUMENTRELATION on ZDOCUMENTRELATION.ZTRAVELID=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + "and ZDOCUMENTRELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID and ZDOCUMENTRELATION.ZMODELTYPE="
                + (destinationId > 0 ? 16 : 15)
                + " left join ZDOCUMENT on ZDOCUMENTRELATION.ZDOCUMENTID=ZDOCUMENT.ZIDMTRIP "
                + "where ZTI_TRIPROLE_RELATION.zismain=1 and ZDOCUMENT.ZIDMTRIP is not null"
                + (args.getBoolean(KEY_BEFORE_ONLY) ? " and ZDOCUMENT.ZPOSITION='before'" : "")
                + " order by ZDOCUMENT.ZPOSITION desc, ZDOCUMENT.ZIDMTRIP asc";
        // The counter numbers the labels, and after the loop it tells whether anything was listed.
        int count = 0;
        try (Cursor cursor = SqlDatabase.getInstance(requireContext()).rawQuery(sql, null)) {
            while (cursor != null && cursor.moveToNext()) {
                int documentId = cursor.getInt(0);
                String position = cursor.isNull(1) ? "" : cursor.getString(1);
                count++;
                // For example, the second row with position "before" reads "Document 2 (Before the
                // trip)"; positions other than before and after get no suffix.
                String label = getString(R.string.Document) + " " + count
                        + ("before".equals(position) ? " (" + getString(R.string.Before_the_trip) + ")"
                        : "after".equals(position) ? " (" + getString(R.string.After_the_trip) + ")" : "");
                // documentId is a fresh local for each row, so each click opens its own document,
                // for example BASE_URL + "/documents/7".
                SimpleViews.row(column, label, v -> TripQueries.openAuthorizedWebView(
                        ApiConfig.BASE_URL + "/documents/" + documentId, false, requireActivity()));
            }
        }
        // This covers both an empty result and a null cursor.
        if (count == 0) {
            SimpleViews.text(column, getString(R.string.No_document));
        }
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }
}
