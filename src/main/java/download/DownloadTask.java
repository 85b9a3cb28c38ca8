/*
 * Downloads a guide's archive into a per-trip-item file and imports it into the database. run
 * returns early when the file already exists. Otherwise it shows the progress dialog, marks every
 * destination of the same guide as in progress and enqueues the request. On success, importArchive
 * writes each archive entry's rows through saveRow in one transaction and the received file is
 * deleted; on failure, the target file is deleted. Both outcomes go through finish, which closes
 * the progress dialogs on the main thread and reports errors.
 */
package download;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.Data;

import com.acis.guides.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.storage.FileStorage;
import app.util4.AppHelper;
import app.util5.SqlDatabase;
import calls.HttpCall;
import dialogs.FragmentHelper;
import fragments.FragmentUtils;
import http.ResponseCallback;
import tasks.EventBus;
import zipmodel.ArchiveSource;

/**
 * Downloads a guide destination's content (url) into the app storage, run when posted on the event
 * bus, with the progress dialog shown on the owner. The file is named after the trip item (the
 * destination): item_{tripItemId}_{file name}. The archive is a zip of JSON files, each named
 * after its ZDATADOWNLOAD file and holding rows by table ({"ZCITY": [{"ZIDMTRIP": 10, ...}]}); its
 * import marks the guide's destinations downloaded (ZDOWNLOADSTATUS 10) and applies the guide's
 * exclusions. A download whose destination is reset meanwhile (resetDownloadStatus) is not imported.
 */
public class DownloadTask implements Runnable {

    /** The progress dialog's id: its Stop button asks whether to abort the download. */
    public static final int PROGRESS_DIALOG = 57800;

    public final String url;
    public final int tripRoleId;
    public final int roleId;
    public final int tripItemId;
    public final int kind;
    private final FragmentActivity activity;
    private final LifecycleOwner owner;

    public DownloadTask(FragmentActivity activity, String url, int tripRoleId, int roleId, int tripItemId,
                        LifecycleOwner owner, int kind) {
        this.activity = activity;
        this.url = url;
        this.tripRoleId = tripRoleId;
        this.roleId = roleId;
        this.tripItemId = tripItemId;
        this.owner = owner;
        this.kind = kind;
    }

    /** Address of a guide's content archive on the backend. */
    public static String guideUrl(String guideSku) {
        // For example, sku S gives BASE_URL + "/guides/S/S.zip".
        return config.ApiConfig.BASE_URL + "/guides/" + guideSku + "/" + guideSku + ".zip";
    }

    /** The download's progress dialog, with its Stop button. */
    public static void showProgress(LifecycleOwner owner) {
        android.content.Context context = FragmentUtils.getContext(owner);
        // If the owner yields no context, no dialog is shown, but the download still goes on.
        if (context != null) {
            AppHelper.showProgressDialog(PROGRESS_DIALOG, context.getString(R.string.Stop),
                    context.getString(R.string.Loading), owner);
        }
    }

    /** Where the file goes. */
    public String targetPath() {
        // For example, tripItemId 5 and a url ending in X.zip give the storage path of
        // item_5_X.zip.
        return FileStorage.getInstance(activity).getPath("item_" + tripItemId + "_" + fileName());
    }

    private String fileName() {
        // Takes what follows the last slash and cuts off any query, so ".../X.zip?v=2" gives
        // "X.zip" and a url ending in a slash gives an empty name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query >= 0 ? name.substring(0, query) : name;
    }

    @Override
    public void run() {
        if (activity == null || url == null) {
            return;
        }
        String path = targetPath();
        // An existing file counts as already downloaded: there is no request, no progress dialog
        // and no call to finish.
        if (new File(path).exists()) {
            return;
        }
        showProgress(owner);
        SqlDatabase db = SqlDatabase.getInstance(activity.getApplicationContext());
        // The progress flag is set on every destination sharing this item's guide sku; the import
        // later completes only the rows whose progress is still above 0.
        db.execSQL("update ZTI_DESTINATION set ZDOWNLOADPROGRESS=1 where ZGUIDESKU=(select ZGUIDESKU from ZTI_DESTINATION where ZID=?)",
                new Object[]{tripItemId});
        requests.HttpClient.Request request = requests.HttpClient.newRequestBuilder().url(url).get().build();
        new HttpCall(app.datepicker.LanguageHelper.getHttpClient(), request).enqueue(
                new app.security.SecureStoreOrDownload(url, new ResponseCallback() {
                    @Override
                    public void onSuccess(String savedPath) {
                        try {
                            // Import errors, including a missing destination row, reach finish as
                            // an error.
                            importArchive(new File(savedPath), db);
                            finish(null);
                        } catch (Exception e) {
                            finish(e);
                        } finally {
                            // The received file is removed after every import attempt, whether it
                            // succeeded or failed.
                            new File(savedPath).delete();
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // A failed download leaves no file at the target path, so a later run
                        // tries again.
                        new File(path).delete();
                        finish(error);
                    }
                }, path));
    }

    /** Fills the guide's tables from the archive in one transaction, then applies the guide's exclusions. */
    void importArchive(File file, SqlDatabase db) throws Exception {
        String sku;
        int voyageId;
        try (Cursor cursor = db.rawQuery("select ZGUIDESKU, ZVOYAGEID from ZTI_DESTINATION where ZID=?",
                new String[]{String.valueOf(tripItemId)})) {
            // The destination row must exist; without it, getString throws and the import fails
            // before the transaction starts.
            cursor.moveToFirst();
            sku = cursor.getString(0);
            voyageId = cursor.getInt(1);
        }
        ArchiveSource source = new ArchiveSource();
        source.file = file;
        db.beginTransaction();
        try (ZipInputStream zip = new ZipInputStream(app.util6.AppUtils.openArchiveFile(source))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each entry is read whole and parsed as one JSON object mapping table names to
                // row arrays.
                JSONObject tables = new JSONObject(new String(com.google.common.io.ByteStreams.toByteArray(zip), StandardCharsets.UTF_8));
                for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                    String table = names.next();
                    JSONArray rows = tables.getJSONArray(table);
                    for (int i = 0; i < rows.length(); i++) {
                        saveRow(table, rows.getJSONObject(i), db);
                    }
                }
                // The entry's ZDATADOWNLOAD record is replaced rather than duplicated, and it is
                // stored with an empty language.
                db.delete("ZDATADOWNLOAD", "ZFILE=? and ZSKU=?", new String[]{entry.getName(), sku});
                ContentValues record = new ContentValues();
                record.put("ZFILE", entry.getName());
                record.put("ZSKU", sku);
                record.put("ZLANGUAGE", "");
                db.insert("ZDATADOWNLOAD", record);
            }
            ContentValues done = new ContentValues();
            done.put("ZDOWNLOADSTATUS", 10);
            done.put("ZDOWNLOADPROGRESS", 100);
            done.put("ZHASDOWNLOAD", 1);
            // a destination reset while downloading (the download was aborted) keeps what it had
            if (db.update("ZTI_DESTINATION", "ZGUIDESKU=? and ZDOWNLOADPROGRESS>0", done, new String[]{sku}) > 0) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        // The voyage reload and refresh run after the transaction ends, whether or not it was
        // committed.
        app.trip.query.TripQueries.reloadVoyage(sku, db);
        app.store.TripSync.refreshVoyage(voyageId, db);
    }

    /** Updates the row with the same ZIDMTRIP, else (or for a link row without one) writes it anew. */
    private static void saveRow(String table, JSONObject row, SqlDatabase db) {
        ContentValues values = new ContentValues();
        List<String> columns = new ArrayList<>();
        List<String> args = new ArrayList<>();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String column = keys.next();
            // Every value is stored as the string form that optString gives.
            values.put(column, row.optString(column));
            columns.add(column + "=?");
            args.add(row.optString(column));
        }
        if (row.has("ZIDMTRIP")) {
            // A row with ZIDMTRIP updates the existing row and is inserted only when no row has
            // that id.
            if (db.update(table, "ZIDMTRIP=?", values, new String[]{row.optString("ZIDMTRIP")}) > 0) {
                return;
            }
        } else {
            // A row without ZIDMTRIP first deletes the rows equal to it in every column, so a
            // repeated link row is not doubled. For example, {"ZCITYID": 3, "ZPOIID": 7} deletes
            // where ZCITYID=? and ZPOIID=? with "3" and "7", then inserts.
            db.delete(table, android.text.TextUtils.join(" and ", columns), args.toArray(new String[0]));
        }
        db.insert(table, values);
    }

    /** On the main thread: the progress closes, and a failure shows the error naming the file. */
    private void finish(Exception error) {
        EventBus.runOnMain(() -> {
            // If the activity is gone, no dialog is touched.
            if (FragmentUtils.isActivityGone(activity)) {
                return;
            }
            // Closes the "loading" progress dialog and also the dialog shown under the tag
            // "57900".
            FragmentHelper.dismissByTag(FragmentUtils.getFragmentManager(owner), "loading");
            FragmentHelper.dismissByTag(FragmentUtils.getFragmentManager(owner), "57900");
            if (error != null) {
                // The error dialog receives the file name under the key BCD_1.
                AppHelper.showDownloadError(new Data.Builder().putString("BCD_1", fileName()).build(), owner);
            }
        });
    }
}
