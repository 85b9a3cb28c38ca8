/*
 * Exercises TaggedHandler's static SQLite helpers on in-memory databases. Failing statements are
 * swallowed, and column names come back in declared order. A batch of statements runs until the
 * first failure. A table is refilled from its "_old" copy using only the columns both tables
 * share, and the old table is then dropped.
 */
package app.util5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** TaggedHandler's database upkeep: quiet statements, column names, copying rows from <table>_old. */
@RunWith(RobolectricTestRunner.class)
public class TaggedHandlerUpkeepTest {

    /**
     * Returns the first column of the first row, so the query must yield at least one row.
     */
    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void quietStatementsAndColumnNames() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        TaggedHandler.execSqlQuietly(db, "CREATE TABLE ZT (ZA TEXT, ZB INTEGER)");
        // Recreating the existing table and running the malformed statement both fail without
        // throwing, which leaves ZT with its first two columns.
        TaggedHandler.execSqlQuietly(db, "CREATE TABLE ZT (ZA TEXT)");
        TaggedHandler.execSqlQuietly(db, "not sql");
        assertEquals(Arrays.asList("ZA", "ZB"), TaggedHandler.getColumnNames(db, "ZT"));

        // runs in order and stops at the first failing statement
        TaggedHandler.execSqlAllQuietly(new String[]{"  INSERT INTO ZT VALUES ('a', 1) ",
                "INSERT INTO ZMISSING VALUES (1)", "INSERT INTO ZT VALUES ('b', 2)"}, db);
        // Only the first insert lands: the spaces around it did not stop it, and the missing table
        // halted the batch before the third insert.
        assertEquals(1, count(db, "select count(*) from ZT"));
    }

    @Test
    public void copiesSharedColumnsFromOldTableAndDropsIt() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE ZPOI_old (ZNAME TEXT, ZLAT REAL, ZRANK INTEGER, ZGONE TEXT)");
        db.execSQL("INSERT INTO ZPOI_old VALUES ('Harbour', 59.9, 3, 'x'), ('Fort', NULL, 5, 'y')");
        // ZGONE exists only in the old table and ZNEW only in the new one, so the copy moves
        // ZNAME, ZLAT and ZRANK and ZNEW takes its default 'n'.
        db.execSQL("CREATE TABLE ZPOI (ZNAME TEXT, ZLAT REAL DEFAULT 1.5, ZRANK INTEGER, ZNEW TEXT DEFAULT 'n')");
        TaggedHandler.copyTableFromOld(db, "ZPOI");
        try (Cursor c = db.rawQuery("select ZNAME, ZLAT, ZRANK, ZNEW from ZPOI order by ZRANK", null)) {
            c.moveToFirst();
            assertEquals("Harbour", c.getString(0));
            assertEquals(59.9, c.getDouble(1), 0);
            assertEquals(3, c.getLong(2));
            assertEquals("n", c.getString(3));
            c.moveToNext();
            assertEquals("Fort", c.getString(0));
            // Fort's old ZLAT was NULL, yet it reads back as 1.5, the new column's default, rather
            // than as a stored NULL.
            assertEquals(1.5, c.getDouble(1), 0);
        }
        assertEquals(0, count(db, "select count(*) from sqlite_master where name='ZPOI_old'"));

        // without an old table nothing is copied and no transaction stays open
        TaggedHandler.copyTableFromOld(db, "ZCITY");
        assertFalse(db.inTransaction());
    }
}
