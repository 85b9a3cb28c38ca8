/*
 * Wraps the shared AppDatabase helper in a lazily created singleton that also carries the column
 * cipher for encrypted columns. Every read, write and transaction call asks the helper for its
 * writable database each time, so all of them share one connection and any open transaction. The
 * query overloads assemble SELECT text from a column array, a join string, a selection and an
 * order, then hand it to rawQuery with optional bound arguments. execute(Task, ...) wraps a unit
 * of work in begin, setSuccessful and end.
 */
package app.util5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's data access: one SQLite database (see {@link AppDatabase} for the file and its
 * schema). Every call goes to the open connection; after {@link AppDatabase#close()} the next
 * call opens it again.
 */
public class SqlDatabase {

    /** A unit of work run by {@link #execute(Task, SqlDatabase)} inside one transaction. */
    public interface Task {
        void execute(SqlDatabase db);
    }

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static SqlDatabase instance;

    /** The application context. */
    public final Context context;
    /** Decodes the encrypted columns (MapAppUtils.getStringColumnDecoded). */
    public final ColumnCipher columnDecoder;
    private final AppDatabase helper;

    private SqlDatabase(Context context) {
        this.context = context;
        this.helper = AppDatabase.getInstance(context);
        // Creating the helper and the cipher here means the first getInstance also creates or
        // loads the column key.
        this.columnDecoder = ColumnCipher.get(context);
    }

    public static synchronized SqlDatabase getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            // The application context is preferred so the long-lived singleton does not keep an
            // activity alive.
            instance = new SqlDatabase(app != null ? app : context);
        }
        return instance;
    }

    /** Same as {@link #getInstance(Context)}. */
    public Context getContext() {
        return context;
    }

    public static SqlDatabase open(Context context) {
        return getInstance(context);
    }

    /** Runs the task in a transaction that is committed when the task returns normally. */
    public static void execute(Task task, SqlDatabase db) {
        db.beginTransaction();
        try {
            // If the task throws, setTransactionSuccessful is skipped and endTransaction in
            // finally rolls the work back; the exception still propagates.
            task.execute(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or creates the file on first use, which runs
        // AppDatabase.onCreate, and afterwards returns the connection already open.
        return helper.getWritableDatabase();
    }

    // ---- queries ----

    public Cursor rawQuery(String sql, String[] args) {
        return getDatabase().rawQuery(sql, args);
    }

    /** A plain SQL query, like {@link #rawQuery}. */
    public Cursor query(String sql, String[] args) {
        return rawQuery(sql, args);
    }

    /** SELECT columns FROM table [WHERE selection] [ORDER BY orderBy]. */
    public Cursor query(String table, String[] columns, String selection, String[] args, String orderBy) {
        return query(table, "", columns, selection, args, orderBy);
    }

    /**
     * SELECT columns FROM table joins [WHERE selection] [ORDER BY orderBy]. The selection may end
     * with its own GROUP BY / ORDER BY clause.
     */
    public Cursor query(String table, String joins, String[] columns, String selection, String[] args, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns == null || columns.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(columns[i]);
            }
        }
        // A space follows the table and joins are appended raw, so joins must bring their own
        // keywords and spacing; e.g. table ZPOI, columns [a, b] and selection x=1 give "SELECT a,
        // b FROM ZPOI  WHERE x=1".
        sql.append(" FROM ").append(table).append(' ');
        if (joins != null) {
            sql.append(joins);
        }
        // Blank selections and orders are left out, so no empty WHERE or ORDER BY is emitted.
        if (selection != null && !selection.trim().isEmpty()) {
            sql.append(" WHERE ").append(selection);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        // An empty args array is passed as null, so the query has no bound arguments.
        return rawQuery(sql.toString(), args == null || args.length == 0 ? null : args);
    }

    public Cursor queryTable(String table, String joins, String[] columns, String selection, String[] args, String orderBy) {
        return query(table, joins, columns, selection, args, orderBy);
    }

    public Cursor queryWithJoin(String table, String joins, String[] columns, String selection, String[] args, String orderBy) {
        return query(table, joins, columns, selection, args, orderBy);
    }

    public Cursor queryRows(String table, String joins, String[] columns, String selection, String[] args, String orderBy) {
        return query(table, joins, columns, selection, args, orderBy);
    }

    // ---- writes ----

    /** Returns the new row id, or -1 on failure. */
    public long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert catches SQL errors and reports them as -1 instead of throwing.
        return getDatabase().insert(table, null, values);
    }

    /** Returns the number of rows changed. A null where updates every row. */
    public int update(String table, String where, ContentValues values, String[] args) {
        return getDatabase().update(table, values, where, args);
    }

    public int delete(String table, String where) {
        // Passes no arguments, so the where clause must not contain ? placeholders.
        return delete(table, where, null);
    }

    public int delete(String table, String where, String[] args) {
        return getDatabase().delete(table, where, args);
    }

    public void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        // SQLiteDatabase.execSQL rejects a null bind array, so null args go to the single-argument
        // form.
        if (args == null) {
            getDatabase().execSQL(sql);
        } else {
            getDatabase().execSQL(sql, args);
        }
    }

    public void execSql(String sql, Object[] args) {
        execSQL(sql, args);
    }

    public void execute(String sql, Object[] args) {
        execSQL(sql, args);
    }

    public void executeUpdate(String sql) {
        execSQL(sql);
    }

    // ---- transactions ----

    public void beginTransaction() {
        // Transactions belong to the one shared connection, so begin and end calls must pair up on
        // the same thread.
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }
}
