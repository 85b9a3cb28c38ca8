/*
 * fresh() first calls settle() so no worker of an earlier test is still using the database. It
 * then clears the static instance field of each listed class by reflection and asks SqlDatabase
 * for a new one. settle() keeps the previous test's WorkManager in a static field and polls every
 * thread's stack for a doWork frame, while await() runs the main looper between checks of its
 * condition. Both stop after 500 rounds of 20 ms, about ten seconds.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.util5.SqlDatabase;

/** A fresh app database per test (the app keeps it in static singletons), and waiting for background work. */
public final class Db {
    private Db() {
    }

    public static SqlDatabase fresh() {
        settle();
        for (Class<?> type : new Class<?>[]{SqlDatabase.class, app.util5.AppDatabase.class, app.util5.ColumnCipher.class,
                app.common.FlagStore.class, sync.TripManager.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                // Only an AppDatabase held there is closed before the field is cleared; other
                // values are just dropped.
                if (field.get(null) instanceof app.util5.AppDatabase) {
                    ((app.util5.AppDatabase) field.get(null)).close();
                }
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        app.trip.DestinationStore.current = null;
        return SqlDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The work manager of the test before (each test's application makes its own). */
    private static androidx.work.WorkManager previousWork;

    /**
     * Lets the workers that the tests before left running end (SaveItineraryWorker's import closes the
     * shared database). Work whose start waits for a main looper that is gone never runs; work the test
     * before left waiting is cancelled, as it would start against this test's database.
     */
    public static void settle() {
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // On the first call previousWork is null, and a manager that is still this test's own is
        // left alone.
        if (previousWork != null && previousWork != work) {
            try {
                previousWork.cancelAllWork().getResult().get(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                // the waiting work stays; the wait below still lets running workers end
            }
        }
        previousWork = work;
        // Returns, without failing, once no stack shows doWork or after the 500th round.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().values().stream().anyMatch(
                stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("doWork"))); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds (background threads post back to it); false on time-out. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper before the check, so work already posted back is seen by the
        // first check.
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
