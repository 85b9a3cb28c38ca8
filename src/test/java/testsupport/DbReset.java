package testsupport;

import android.content.Context;

import java.lang.reflect.Field;

import app.common.FlagStore;
import app.util5.AppDatabase;
import app.util5.SqlDatabase;

/**
 * SqlDatabase, AppDatabase and FlagStore are process-wide singletons that would outlive one
 * Robolectric test (with the previous test's Application and database file): this drops them, so
 * each test opens a new database with the shipped schema in its own data dir.
 */
public final class DbReset {
    private DbReset() {
    }

    public static SqlDatabase clear(Context context) {
        try {
            Field helper = AppDatabase.class.getDeclaredField("instance");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((AppDatabase) helper.get(null)).close();
            }
            helper.set(null, null);
            for (Class<?> type : new Class<?>[]{SqlDatabase.class, FlagStore.class}) {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return SqlDatabase.getInstance(context);
    }
}
