/*
 * Collects free-text feedback about a place and stores it as a correction suggestion. show opens a
 * single instance under the class tag, with the subject, title, current text and place id in the
 * arguments. onCreateView builds the form. Send reads the trimmed text, resolves the subject name,
 * writes the suggestion on a background thread, queues the review sync and reports the outcome in
 * a toast. The dialog closes at once, without waiting for the write.
 */
package dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.util3.AppUtils;
import app.util5.SqlDatabase;
import screens.SimpleViews;
import tasks.EventBus;

/**
 * Feedback on a place: the user writes (or corrects the current) text, which is stored as a
 * correction suggestion (ZSUGGESTPOICORRECTION) for the next upload.
 */
public class FeedbackDialog extends FragmentHelper {

    /**
     * These argument keys are written by show and read back in onCreateView.
     */
    static final String KEY_SUBJECT = "subject";
    static final String KEY_TITLE = "title";
    static final String KEY_TEXT = "text";
    static final String KEY_POI = "poi_id";
    /** No correction column: the text goes into the suggestion's type and info. */
    static final int NO_FIELD = -1;

    /** Feedback about the subject named by the string resource (Description, Others, ...). */
    public static void show(int subjectId, String title, String currentText, int poiId, FragmentManager fragmentManager) {
        // The resource id travels as text with a "res:" prefix, and subjectName turns it back into
        // the resource's entry name when the feedback is sent.
        show("res:" + subjectId, title, currentText, poiId, fragmentManager);
    }

    /** Feedback about a named subject (contact infos, opening hours, ...). */
    public static void show(String subject, String title, String currentText, int poiId, FragmentManager fragmentManager) {
        String tag = FeedbackDialog.class.toString();
        // Any feedback dialog already shown is dismissed first, so only one is open at a time.
        dismissByTag(fragmentManager, tag);
        FeedbackDialog dialog = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putString(KEY_SUBJECT, subject);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_TEXT, currentText);
        args.putInt(KEY_POI, poiId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, args.getString(KEY_TITLE, ""));
        EditText input = new EditText(requireContext());
        input.setMinLines(3);
        input.setText(args.getString(KEY_TEXT, ""));
        column.addView(input);
        SimpleViews.button(column, getString(R.string.Send), v -> {
            String text = input.getText().toString().trim();
            // Blank or whitespace-only text does nothing and leaves the dialog open.
            if (text.isEmpty()) {
                return;
            }
            // The application context is used because the dialog is dismissed before the
            // background work ends.
            Context context = requireContext().getApplicationContext();
            String subject = subjectName(args.getString(KEY_SUBJECT, ""));
            int poiId = args.getInt(KEY_POI);
            EventBus.executeInBackground(() -> {
                boolean saved = AppUtils.suggestPoiCorrection(poiId, text, NO_FIELD, subject, text,
                        SqlDatabase.getInstance(context));
                // The sync is queued whether or not the suggestion was saved.
                com.velbevik.workers.app.SyncUserReviewWorker.enqueue(context);
                EventBus.runOnMain(() -> Toast.makeText(context,
                        saved ? R.string.Thank_you_for_your_feedback : R.string.Feedback_not_saved,
                        Toast.LENGTH_SHORT).show());
            });
            // This runs right after the work is scheduled, so the toast may appear after the
            // dialog is gone.
            dismiss();
        });
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }

    /** "res:&lt;id&gt;" becomes the resource's entry name (e.g. "Description"). */
    private String subjectName(String subject) {
        if (subject.startsWith("res:")) {
            try {
                // substring(4) drops "res:". A non-number or an unknown id throws a
                // RuntimeException, and then the raw string, such as "res:abc", is kept as the
                // subject.
                return getResources().getResourceEntryName(Integer.parseInt(subject.substring(4)));
            } catch (RuntimeException e) {
                return subject;
            }
        }
        return subject;
    }
}
