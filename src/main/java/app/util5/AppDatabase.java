/*
 * Owns the single SQLiteOpenHelper for guides.sqlite. getInstance creates it lazily on the
 * application context, and the framework calls onCreate the first time the file is opened, which
 * runs each statement that readSchema splits out of the raw schema resource. Upgrades do nothing
 * because VERSION is 1.
 */
package app.util5;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's one SQLite file. On first open it runs the schema shipped in res/raw/schema.sql
 * (statements separated by ';', lines starting with "--" are comments).
 * {@link #close()} closes the connection; the next use opens it again.
 */
public class AppDatabase extends SQLiteOpenHelper {
    public static final String NAME = "guides.sqlite";
    /**
     * Raising this makes the framework call onUpgrade on existing files, and onUpgrade does
     * nothing.
     */
    public static final int VERSION = 1;

    private static AppDatabase instance;
    private final Context context;

    private AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is preferred so the long-lived singleton does not keep an
            // activity alive; the passed context is used only when it has none.
            Context app = context.getApplicationContext();
            instance = new AppDatabase(app != null ? app : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : readSchema(context)) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /** The CREATE statements of res/raw/schema.sql, in file order. */
    static String[] readSchema(Context context) {
        String text;
        try (InputStream in = context.getResources().openRawResource(com.acis.guides.R.raw.schema)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable schema is fatal here, because onCreate cannot build the
            // tables without it.
            throw new IllegalStateException("cannot read the database schema", e);
        }
        StringBuilder sql = new StringBuilder();
        // Only whole lines whose trimmed text starts with -- are dropped; a -- after code on the
        // same line is kept in the statement.
        for (String line : text.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        java.util.ArrayList<String> statements = new java.util.ArrayList<>();
        for (String statement : sql.toString().split(";")) {
            // Blank pieces, such as the text after the final ';', are skipped; e.g. "A;\nB;\n"
            // gives [A, B].
            if (!statement.trim().isEmpty()) {
                statements.add(statement.trim());
            }
        }
        return statements.toArray(new String[0]);
    }
}
