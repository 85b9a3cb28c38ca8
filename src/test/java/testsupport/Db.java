package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.util5.SqlDatabase;

/** A fresh app database per test (the app keeps it in static singletons), and waiting for background work. */
public final class Db {
    private Db() {
    }

    public static SqlDatabase fresh() {
        for (Class<?> type : new Class<?>[]{SqlDatabase.class, app.util5.AppDatabase.class, app.util5.ColumnCipher.class,
                app.common.FlagStore.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                if (field.get(null) instanceof app.util5.AppDatabase) {
                    ((app.util5.AppDatabase) field.get(null)).close();
                }
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return SqlDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (background threads post back to it); false on time-out. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
