/*
 * Reads the main trip's name, public link and dates from the local database and builds a share
 * message from them. The dialog offers share, copy-link and close buttons. show passes the two
 * flags in the arguments, and onCreateView and share read them back from there. Without a link the
 * dialog shows only a notice and a close button.
 */
package share;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import dialogs.FragmentHelper;
import pairs.ValuePair;
import screens.SimpleViews;

/** Shares the main trip's public link, by any app or (no social networks) by e-mail only. */
public class ShareDialog extends FragmentHelper {

    static final String KEY_NO_SOCIAL = "no_social_network";
    static final String KEY_WITHOUT_DATES = "without_dates";

    /**
     * @param noSocialNetwork offer e-mail only
     * @param withoutDates    leave the trip dates out of the message
     */
    public static void show(boolean noSocialNetwork, boolean withoutDates, FragmentManager fragmentManager) {
        // The class name serves as the tag, so a second show first dismisses an earlier dialog
        // carrying the same tag.
        String tag = ShareDialog.class.toString();
        dismissByTag(fragmentManager, tag);
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_NO_SOCIAL, noSocialNetwork);
        args.putBoolean(KEY_WITHOUT_DATES, withoutDates);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout column = SimpleViews.column(context);
        SimpleViews.title(column, getString(R.string.Share_my_trip));
        String name = null;
        String link = null;
        Long start = null;
        Long end = null;
        // Only the first row with zismain=1 is used. The left join keeps that row even when no
        // ZVOYAGE matches; name and link are then null, so the nothing-to-share branch follows.
        try (Cursor cursor = SqlDatabase.getInstance(context).rawQuery("select ZVOYAGE.ZNAME, ZVOYAGE.ZPUBLIC_URL, "
                + "ZTI_TRIPROLE_RELATION.ZSTARTDATE, ZTI_TRIPROLE_RELATION.ZENDDATE FROM ZTI_TRIPROLE_RELATION "
                + "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + "WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                link = cursor.getString(1);
                // Stored dates are in seconds, and values below 1 count as unset. Example:
                // 1700000000 becomes 1700000000000 ms, while 0 stays null.
                start = cursor.isNull(2) || cursor.getLong(2) < 1 ? null : cursor.getLong(2) * 1000L;
                end = cursor.isNull(3) || cursor.getLong(3) < 1 ? null : cursor.getLong(3) * 1000L;
            }
        }
        // An empty link is treated the same as a missing one.
        if (link == null || link.isEmpty()) {
            SimpleViews.text(column, getString(R.string.Nothing_to_share));
            SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
            return SimpleViews.scroll(column);
        }
        StringBuilder message = new StringBuilder(name == null ? "" : name);
        // A date line is added only when at least one end is known. A missing side prints as
        // empty, giving for example "start - ".
        if (!requireArguments().getBoolean(KEY_WITHOUT_DATES) && (start != null || end != null)) {
            ValuePair dates = TripQueries.formatDateRange(start, end);
            message.append("\n").append(dates.first == null ? "" : dates.first)
                    .append(" - ").append(dates.second == null ? "" : dates.second);
        }
        message.append("\n").append(link);
        // When the name is null the message starts with a newline; trim drops it, along with any
        // surrounding whitespace.
        String text = message.toString().trim();
        SimpleViews.text(column, text);
        String subject = name == null ? getString(R.string.Share_my_trip) : name;
        SimpleViews.button(column, getString(R.string.Share), v -> share(subject, text));
        // The lambda needs an effectively final copy, because link is reassigned above.
        String finalLink = link;
        SimpleViews.button(column, getString(R.string.Copy_link), v -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(subject, finalLink));
            Toast.makeText(context, R.string.Link_copied, Toast.LENGTH_SHORT).show();
        });
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }

    private void share(String subject, String text) {
        Intent intent;
        // A mailto: SENDTO intent limits the choice to e-mail apps. Otherwise any app accepting
        // plain text is offered.
        if (requireArguments().getBoolean(KEY_NO_SOCIAL)) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // If no app can handle the chooser, the exception is only logged and the dialog stays
            // open.
            startActivity(Intent.createChooser(intent, getString(R.string.Share)));
        } catch (ActivityNotFoundException e) {
            common.Utilities.logException(e, false);
        }
    }
}
