package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.util5.SqlDatabase;

/** A fresh app database per test (the app keeps it in static singletons), and waiting for background work. */
public final class Db {
    /** The WorkManager of the test before: its workers share the database singletons and may close them. */
    private static WorkManagerImpl lastWork;

    private Db() {
    }

    public static SqlDatabase fresh() {
        settle();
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

    /**
     * Lets the workers that the test before left running end (SaveItineraryWorker's import closes the
     * shared database), then follows this test's WorkManager.
     */
    public static void settle() {
        try {
            for (int i = 0; lastWork != null && i < 500 && !lastWork.getWorkInfos(
                    WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty(); i++) {
                Thread.sleep(20);
            }
        } catch (Exception ignored) {
            // the test before is gone with its WorkManager: nothing of it runs
        }
        try {
            lastWork = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException noWorkManager) {
            lastWork = null;
        }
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
