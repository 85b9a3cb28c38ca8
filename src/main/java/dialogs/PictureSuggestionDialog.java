/*
 * Lets the user pick a gallery image, or take a camera preview when the argument allows it, and
 * stores it as a picture suggestion for the place shown by the parent PoiDetailFragment. The
 * launchers registered in onCreate call back into onPicked or onTaken. Those write the image to a
 * new file under the app's files folder on a background thread and then call record. record saves
 * the suggestion, marks the place's picture as suggested, queues the review sync and shows a
 * toast. The dialog closes as soon as a result arrives, before the background work ends.
 */
package dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.util3.AppUtils;
import app.util5.SqlDatabase;
import poidetail.PoiDetailFragment;
import screens.SimpleViews;
import tasks.EventBus;

/**
 * Suggests a picture for the place shown by the parent PoiDetailFragment: the picture (from the
 * gallery, or the camera) is copied to the app's files and recorded as a suggestion.
 */
public class PictureSuggestionDialog extends FragmentHelper {

    static final String KEY_CAMERA = "from_camera";

    private ActivityResultLauncher<String> pickImage;
    private ActivityResultLauncher<Void> takePicture;

    public static void show(boolean fromCamera, FragmentManager fragmentManager) {
        String tag = PictureSuggestionDialog.class.toString();
        dismissByTag(fragmentManager, tag);
        PictureSuggestionDialog dialog = new PictureSuggestionDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CAMERA, fromCamera);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launchers must be registered here, before the fragment starts, because the Activity
        // Result API throws on later registration.
        pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicturePreview(), this::onTaken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Suggest_a_picture));
        // The camera button appears only when show was called with fromCamera true; the gallery
        // button is always there.
        if (requireArguments().getBoolean(KEY_CAMERA)) {
            SimpleViews.button(column, getString(R.string.Take_a_picture), v -> takePicture.launch(null));
        }
        SimpleViews.button(column, getString(R.string.Choose_a_picture), v -> pickImage.launch("image/*"));
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return column;
    }

    private int poiId() {
        Fragment parent = getParentFragment();
        // Outside a PoiDetailFragment the place id is -1, and both the file name and the
        // suggestion use that value.
        return parent instanceof PoiDetailFragment ? ((PoiDetailFragment) parent).getPoiId() : -1;
    }

    private void onPicked(Uri uri) {
        // A null uri means the picker was cancelled. isAdded guards against a result that arrives
        // after the dialog is gone.
        if (uri == null || !isAdded()) {
            return;
        }
        Context context = requireContext().getApplicationContext();
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        int poiId = poiId();
        EventBus.executeInBackground(() -> {
            File file = newFile(context, poiId);
            // The suggestion is recorded only when matchesUriContent returns true for the new
            // file's path and the picked uri.
            if (app.trip.query.TripQueries.matchesUriContent(file.getPath(), uri, activity)) {
                record(context, poiId, file);
            }
        });
        dismiss();
    }

    private void onTaken(Bitmap bitmap) {
        // The preview contract gives a null bitmap when the camera is cancelled.
        if (bitmap == null || !isAdded()) {
            return;
        }
        Context context = requireContext().getApplicationContext();
        int poiId = poiId();
        EventBus.executeInBackground(() -> {
            File file = newFile(context, poiId);
            try (OutputStream out = new FileOutputStream(file)) {
                // Writes JPEG at quality 90; if the write fails, the error is logged and nothing
                // is recorded.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                common.Utilities.logException(e, false);
                return;
            }
            record(context, poiId, file);
        });
        dismiss();
    }

    private static File newFile(Context context, int poiId) {
        File folder = new File(context.getFilesDir(), "suggested_pictures");
        folder.mkdirs();
        // The millisecond time keeps names distinct per place, as in poi_42_<millis>.jpg.
        return new File(folder, "poi_" + poiId + "_" + System.currentTimeMillis() + ".jpg");
    }

    private static void record(Context context, int poiId, File file) {
        // The file path is the suggested text, -1 is the field and "picture" is the type, with the
        // file name as the info.
        boolean saved = AppUtils.suggestPoiCorrection(poiId, file.getPath(), -1, "picture", file.getName(),
                SqlDatabase.getInstance(context));
        // the place's picture now has a suggestion
        try (android.database.Cursor cursor = SqlDatabase.getInstance(context).rawQuery("select zpicture.rowid from ZPOI "
                + "join zpicture on zpicture.zidmtrip=ZPOI.ZPICTURE where ZPOI.ZIDMTRIP=?", new String[]{String.valueOf(poiId)})) {
            // The picture row is marked only when the suggestion was saved and the place's
            // ZPICTURE matches a zpicture row.
            if (saved && cursor != null && cursor.moveToFirst()) {
                AppUtils.markPictureSuggested(cursor.getInt(0), SqlDatabase.getInstance(context));
            }
        }
        // The sync is queued even when nothing was saved.
        com.velbevik.workers.app.SyncUserReviewWorker.enqueue(context);
        EventBus.runOnMain(() -> Toast.makeText(context,
                saved ? R.string.Thank_you_for_your_feedback : R.string.Feedback_not_saved, Toast.LENGTH_SHORT).show());
    }
}
