/*
 * Queues excluded POI entries in memory and flushes them into ZEXCLUDEDPOI inside one SQLite
 * transaction. create binds the writer to the shared SqlDatabase instance, add fills the queue,
 * and commit writes it.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.util5.SqlDatabase;
import entries.ExcludedPoi;

/** Collects rows and writes them to the app database in one transaction. */
public class BatchWriter {

    private final SqlDatabase db;
    private final List<ExcludedPoi> excludedPois = new ArrayList<>();

    private BatchWriter(SqlDatabase db) {
        this.db = db;
    }

    public static BatchWriter create(Context context) {
        return new BatchWriter(SqlDatabase.getInstance(context));
    }

    /** Queues the excluded POI; writeNow commits the queue at once. */
    public void add(ExcludedPoi entry, boolean writeNow) {
        excludedPois.add(entry);
        if (writeNow) {
            commit();
        }
    }

    /** Inserts the queued rows into ZEXCLUDEDPOI (all or none) and empties the queue. */
    public void commit() {
        // An empty queue returns before any transaction is opened.
        if (excludedPois.isEmpty()) {
            return;
        }
        SQLiteDatabase database = db.getDatabase();
        database.beginTransaction();
        try {
            // One ContentValues is reused and cleared for each row.
            ContentValues values = new ContentValues();
            for (ExcludedPoi entry : excludedPois) {
                values.clear();
                values.put("ZGUIDEID", entry.guideId);
                values.put("ZPOIID", entry.poiId);
                // insertOrThrow throws on a failed row, which skips setTransactionSuccessful and
                // the clear, so endTransaction rolls back and the queue is kept for the next
                // commit.
                database.insertOrThrow("ZEXCLUDEDPOI", null, values);
            }
            database.setTransactionSuccessful();
            excludedPois.clear();
        } finally {
            database.endTransaction();
        }
    }
}
