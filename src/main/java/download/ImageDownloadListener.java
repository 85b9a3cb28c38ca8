/*
 * Receives the outcome of one receipt-picture download for an expense. On success it takes the
 * file name of the saved path, or of the requested path when none is reported, and sets it on the
 * in-memory expense. It then writes that name into the expense's ZEXPENSE row, but only while the
 * row's name column is null or empty. Failures and SQL errors are only logged.
 */
package download;

import android.content.Context;
import android.util.Log;

import java.io.File;

import app.expense.Expense;
import app.util5.SqlDatabase;
import http.ResponseCallback;
import task.SyncTask;

/**
 * Hears the download of an expense's receipt picture (started by ExpenseSync.syncExpenses). When
 * the picture is saved, an expense whose row has no file name yet (the name came from the picture
 * URL) gets the saved file's name, so the expense screens find the receipt.
 */
public class ImageDownloadListener implements ResponseCallback {

    private final SyncTask task;
    private final Expense expense;
    private final Context context;
    private final String path;

    public ImageDownloadListener(SyncTask task, Expense expense, Context context, String path) {
        this.task = task;
        this.expense = expense;
        // The application context is kept so the listener does not hold a screen's context while
        // the download is under way.
        this.context = context.getApplicationContext();
        this.path = path;
    }

    @Override
    public void onSuccess(String savedPath) {
        // Example: a savedPath of "/data/x/receipts/r1.jpg" gives "r1.jpg"; a null savedPath falls
        // back to path.
        String fileName = new File(savedPath != null ? savedPath : path).getName();
        expense.imageFileName = fileName;
        // Without a local id there is no row to match, so only the in-memory expense changes.
        if (expense.localId == null || expense.localId.isEmpty()) {
            return;
        }
        try {
            // The ifnull(...,'')='' guard leaves a name that is already stored untouched, so a
            // second success for the same expense changes nothing in the row.
            SqlDatabase.getInstance(context).execSQL(
                    "update ZEXPENSE set ZIMAGEFILENAME=? where ZLOCALID=? and ifnull(ZIMAGEFILENAME,'')=''",
                    new Object[]{fileName, expense.localId});
        } catch (RuntimeException e) {
            Log.w("ImageDownloadListener", "receipt name not stored for " + expense.localId, e);
        }
    }

    @Override
    public void onFailure(Exception error) {
        // The "(sync stopped)" note appears only when a task was given and it reports that it is
        // no longer running.
        Log.w("ImageDownloadListener", "receipt download failed for expense " + expense.localId
                + " into " + path + (task != null && !task.isRunning() ? " (sync stopped)" : ""), error);
    }
}
