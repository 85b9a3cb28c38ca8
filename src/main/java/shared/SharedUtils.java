/*
 * Static helpers that list the numbered parts of a split archive and round a time span to whole
 * days.
 */
package shared;

import java.io.File;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/** File and date helpers. */
public final class SharedUtils {

    private SharedUtils() {
    }

    /**
     * The parts of a split archive, given its first part "name.zip.001": name.zip.001,
     * name.zip.002, ... as long as they exist, in order.
     */
    public static File[] getSplitFiles(File firstPart) {
        String name = firstPart.getName();
        // The base keeps everything up to and including the last dot, so "trip.zip.001" gives
        // "trip.zip.". A name without a dot gives an empty base, and the search then looks for
        // "001", "002" and so on.
        String base = name.substring(0, name.lastIndexOf('.') + 1);
        // Taking the absolute file first gives a relative bare name a real parent folder.
        File folder = firstPart.getAbsoluteFile().getParentFile();
        List<File> parts = new ArrayList<>();
        // Probing stops at the first missing number. A gap after .002 therefore hides .004, and
        // the result is empty if .001 itself is absent.
        for (int number = 1; ; number++) {
            File part = new File(folder, base + String.format(java.util.Locale.ROOT, "%03d", number));
            if (!part.exists()) {
                break;
            }
            parts.add(part);
        }
        return parts.toArray(new File[0]);
    }

    /** Days from start to end, rounded to the nearest whole day. */
    public static double daysBetweenRounded(OffsetDateTime start, OffsetDateTime end) {
        // Example: 36 hours is 129600 s, and 129600 / 86400 = 1.5, which rounds to 2. An end
        // before the start gives a negative count, and fractions of a second are dropped by
        // getSeconds.
        return Math.round(Duration.between(start, end).getSeconds() / 86400.0);
    }
}
