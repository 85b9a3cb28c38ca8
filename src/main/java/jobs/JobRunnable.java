/*
 * Runs a job chosen by kind, and only kind 26 does anything: it sends an expense report request.
 * The constructor checks once whether the receipts zip exists. run then takes the fragment's
 * application context on the calling thread, builds the JSON body and posts it on a background
 * thread. Finally it switches to the main thread to stop the send button's waiting state and show
 * a snackbar with the outcome.
 */
package jobs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import com.acis.guides.R;

import app.util6.AppUtils;
import config.ApiConfig;
import config.Formats;
import expenses.ExpenseReportFragment;
import expenses.ExpenseReportPayload;
import fragments.FragmentUtils;
import network.HttpClient;
import network.HttpResponse;
import tasks.EventBus;

/**
 * Kind 26: has the server e-mail the expense report of a trip: POST
 * https://&lt;host&gt;/&lt;voyage&gt;/expenses/report with {email, language} and, when the receipts zip was
 * made (it exists when the job is created), receipts_key, the S3 key it was uploaded under. The
 * request runs in the background; the report screen then says whether it was sent.
 */
public class JobRunnable implements Runnable {

    public final ExpenseReportFragment fragment;
    public final ExpenseReportPayload payload;
    public final int kind;
    private final boolean withReceipts;

    public JobRunnable(ExpenseReportFragment fragment, ExpenseReportPayload payload, int kind) {
        this.fragment = fragment;
        this.payload = payload;
        this.kind = kind;
        // This is checked when the job is built, not when it is sent, so a zip created or deleted
        // later does not change whether receipts_key is included.
        this.withReceipts = payload.zipPath != null && new File(payload.zipPath).exists();
    }

    @Override
    public void run() {
        if (kind == 26) {
            sendReport();
        }
    }

    private void sendReport() {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        // Only the application context reaches the background request. A fragment with no context
        // sends nothing and shows no snackbar.
        final Context appContext = context.getApplicationContext();
        EventBus.executeInBackground(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("email", payload.reportData);
                body.put("language", payload.language);
                if (withReceipts) {
                    body.put("receipts_key", payload.uploadKey);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            HttpResponse response = HttpClient.request("POST",
                    String.format(Formats.LOCALE, "%s://%s/%d/expenses/report", "https", ApiConfig.HOST, payload.voyageId),
                    network.RequestHeaders.of(appContext, true), body, true, appContext);
            // The outcome is reduced to one boolean before leaving the background thread, so the
            // main-thread code needs no response object.
            final boolean sent = HttpResponse.isSuccess(response);
            EventBus.runOnMain(() -> {
                // The fragment may have gone while the request ran. A detached fragment gets no
                // button update and no snackbar.
                if (FragmentUtils.isDetached(fragment)) {
                    return;
                }
                if (fragment.sendButton != null) {
                    fragment.sendButton.stopWaiting();
                }
                AppUtils.showSnackbar(fragment.contentView, sent
                        ? R.string.Your_expense_report_has_been_sent
                        : R.string.There_was_an_error_while_sending_your_expense_report);
            });
        });
    }
}
