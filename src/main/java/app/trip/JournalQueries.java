/*
 * Returns a cursor over the main trip's journal entries, each with its day and shared journal id;
 * the caller owns the cursor and must close it.
 */
package app.trip;

import android.database.Cursor;

import app.util5.SqlDatabase;

/** Reads the trip journal. */
public final class JournalQueries {

    private JournalQueries() {
    }

    /**
     * The journal entries of the main trip, oldest day first: columns date_journal (yyyy-MM-dd)
     * and ZJOURNALENTRY_ZJOURNALIDSHARE.
     */
    public static Cursor queryJournalEntries(SqlDatabase db) {
        // substr(ZDATE,1,10) keeps the first ten characters, the date part of a text timestamp,
        // while the sort uses the whole ZDATE so entries of one day stay in time order.
        return db.rawQuery("select substr(ZJOURNALENTRY.ZDATE,1,10) as date_journal, "
                + "ZJOURNALENTRY.ZJOURNALIDSHARE as ZJOURNALENTRY_ZJOURNALIDSHARE from ZJOURNALENTRY "
                + "where ZJOURNALENTRY.ZVOYAGEID in ( select ZTI_TRIPROLE_RELATION.ZVOYAGEID from "
                + "ZTI_TRIPROLE_RELATION where ZTI_TRIPROLE_RELATION.zismain=1 ) "
                + "order by ZJOURNALENTRY.ZDATE asc", null);
    }
}
