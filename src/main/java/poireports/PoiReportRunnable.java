package poireports;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import app.util3.AppUtils;
import app.util5.SqlDatabase;
import fragments.FragmentUtils;
import tasks.EventBus;

/** Records a problem report about a place ("location problem", "poi closed") as a correction suggestion. */
public class PoiReportRunnable implements Runnable {

    private final Context context;
    private final int titleId;
    private final int poiId;
    private final String reason;
    private final Fragment fragment;

    public PoiReportRunnable(Context context, int titleId, int poiId, String reason, Fragment fragment) {
        this.context = context.getApplicationContext();
        this.titleId = titleId;
        this.poiId = poiId;
        this.reason = reason;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String title = context.getString(titleId);
        EventBus.executeInBackground(() -> {
            boolean saved = AppUtils.suggestPoiCorrection(poiId, null, -1, reason, title,
                    SqlDatabase.getInstance(context));
            com.velbevik.workers.app.SyncUserReviewWorker.enqueue(context);
            EventBus.runOnMain(() -> {
                if (!FragmentUtils.isFragmentUnavailable(fragment)) {
                    Toast.makeText(context, saved ? R.string.Thank_you_for_your_feedback : R.string.Feedback_not_saved,
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
