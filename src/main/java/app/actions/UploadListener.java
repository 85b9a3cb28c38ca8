/*
 * Transfer listener for two kinds of upload, chosen by the constructor. A debug archive is
 * reported with a toast or an error text, and deleted from the app's storage once completed. For
 * an expense report's receipts zip, a job with kind 26 is posted when it completes, and then the
 * zip is deleted. A failed state or an error on that upload stops the send button's waiting and
 * shows a snackbar on the main thread. A non-null reportPayload selects the second mode in every
 * callback.
 */
package app.actions;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;

import app.util4.AppHelper;
import app.storage.FileStorage;
import fragments.FragmentUtils;

/**
 * Follows the S3 upload of a debug archive: tells the user when it is done or failed, and
 * removes the local archive once the upload completed.
 */
public final class UploadListener implements TransferListener {

    private final FragmentActivity activity;
    private final String fileName;
    /** Set for the upload of an expense report's receipts zip; null otherwise. */
    private final expenses.ExpenseReportFragment reportFragment;
    private final expenses.ExpenseReportPayload reportPayload;

    public UploadListener(FragmentActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
        this.reportFragment = null;
        this.reportPayload = null;
    }

    /**
     * Follows the upload of an expense report's receipts zip: once it is on S3 the report is
     * e-mailed (job 26) and the local zip removed; a failure stops the send button and says so.
     */
    public UploadListener(expenses.ExpenseReportFragment fragment, expenses.ExpenseReportPayload payload) {
        this.activity = fragment.getActivity();
        // Only the file name is kept for messages; the zip itself is deleted by the full path held
        // in the payload.
        this.fileName = new File(payload.zipPath).getName();
        this.reportFragment = fragment;
        this.reportPayload = payload;
    }

    private void onReportUpload(TransferState state) {
        // Only COMPLETED and FAILED act; progress, pause and other states change nothing.
        if (state == TransferState.COMPLETED) {
            tasks.EventBus.post(new jobs.JobRunnable(reportFragment, reportPayload, 26));
            new File(reportPayload.zipPath).delete();
        } else if (state == TransferState.FAILED) {
            onReportFailed();
        }
    }

    private void onReportFailed() {
        // Transfer callbacks may arrive off the main thread, so the view work is posted there and
        // checks the fragment again, since it may have detached in the meantime.
        tasks.EventBus.runOnMain(() -> {
            if (FragmentUtils.isDetached(reportFragment)) {
                return;
            }
            if (reportFragment.sendButton != null) {
                reportFragment.sendButton.stopWaiting();
            }
            app.util6.AppUtils.showSnackbar(reportFragment.contentView,
                    com.acis.guides.R.string.There_was_an_error_while_sending_your_expense_report);
        });
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        if (reportPayload != null) {
            onReportUpload(state);
            return;
        }
        if (state == TransferState.COMPLETED) {
            // The archive is looked up by name under the storage config's base path; a missing
            // file is skipped.
            File file = new File(FileStorage.getConfig(activity.getApplicationContext()).basePath, fileName);
            if (file.exists()) {
                file.delete();
            }
            // The file is deleted even when the activity is gone; only the toast needs a live
            // activity.
            if (!FragmentUtils.isActivityInvalid(activity)) {
                Toast.makeText(activity, fileName + " uploaded", Toast.LENGTH_LONG).show();
            }
        } else if (state == TransferState.FAILED) {
            if (!FragmentUtils.isActivityInvalid(activity)) {
                AppHelper.showErrorText(" upload failed: " + fileName, activity);
            }
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        android.util.Log.d("UploadListener", fileName + ": " + bytesCurrent + "/" + bytesTotal);
    }

    @Override
    public void onError(int id, Exception ex) {
        // For the receipts zip, an error ends the same way as a FAILED state.
        if (reportPayload != null) {
            onReportFailed();
            return;
        }
        if (!FragmentUtils.isActivityInvalid(activity)) {
            AppHelper.showErrorText(ex.getMessage(), activity);
        }
    }
}
