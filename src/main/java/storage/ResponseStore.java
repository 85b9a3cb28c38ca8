/*
 * Keeps the last text answer for each url in ZRESPONSECACHE. save reads a response body to text
 * and writes it with a timestamp in seconds, and load reads that text back. Both work through the
 * SqlDatabase the caller passes in.
 */
package storage;

import android.database.Cursor;

import java.io.IOException;

import app.util5.SqlDatabase;
import okhttp3.ResponseBody;

/** Cache of HTTP answers by url (table ZRESPONSECACHE), so screens can show the last answer offline. */
public final class ResponseStore {

    private ResponseStore() {
    }

    /** Stores the body's text as the latest answer of url. The body is read and closed. */
    public static void save(String url, ResponseBody body, SqlDatabase db) {
        if (url == null || body == null) {
            return;
        }
        String text;
        // The try-with-resources closes the body whether the read succeeds or fails. A failed read
        // is logged and leaves any earlier row as it was.
        try (ResponseBody closing = body) {
            text = closing.string();
        } catch (IOException e) {
            android.util.Log.w("ResponseStore", "body of " + url + ": " + e.getMessage());
            return;
        }
        // The time is stored in whole seconds, so 12,345 ms is stored as 12.
        db.execSQL("insert or replace into ZRESPONSECACHE (ZURL, ZBODY, ZUPDATEDAT) values (?, ?, ?)",
                new Object[]{url, text, System.currentTimeMillis() / 1000L});
    }

    /** The cached answer of url, or null. */
    public static String load(String url, SqlDatabase db) {
        // Only the first matching row is read, and a query with no row gives null.
        try (Cursor cursor = db.rawQuery("select ZBODY from ZRESPONSECACHE where ZURL=?", new String[]{url})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
