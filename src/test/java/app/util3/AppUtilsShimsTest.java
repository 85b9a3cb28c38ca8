/*
 * Checks three AppUtils helpers against reference behaviour. Permission bytes applied through
 * AppUtils must give the same POSIX permissions as zip4j's FileUtils.setFileAttributes. The
 * sibling lookup must return only the files with the same base name, sorted by name, and usage
 * events must become Bundles keyed by type and timestamp. Each test makes its own temp files, so
 * the tests share no state.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import event.UsageEvent;

import net.lingala.zip4j.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/** app.util3.AppUtils: zip4j file attributes, sibling files and usage-event bundles. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsShimsTest {

    @Test
    public void filePermissionsAppliedAsZip4j() throws Exception {
        // Each mode goes to two fresh temp files, one set by AppUtils and one by zip4j, so any
        // difference can come only from how the bytes are mapped to permissions.
        for (byte[] mode : new byte[][]{{0, 0, (byte) 0xA4, (byte) 0x81}, {0, 0, (byte) 0xED, 0x41}, {0, 0, 0x12, 0x01}}) {
            Path ours = Files.createTempFile("ours", ".txt");
            Path lib = Files.createTempFile("lib", ".txt");
            AppUtils.applyFilePermissions(ours, mode);
            FileUtils.setFileAttributes(lib, mode);
            assertEquals(Files.getPosixFilePermissions(lib), Files.getPosixFilePermissions(ours));
        }
        // Permissions are read first so the test can show that an all-zero mode and a null mode
        // both leave the file as it was.
        Path untouched = Files.createTempFile("same", ".txt");
        Object before = Files.getPosixFilePermissions(untouched);
        AppUtils.applyFilePermissions(untouched, new byte[]{0, 0, 0, 0});
        AppUtils.applyFilePermissions(untouched, null);
        assertEquals(before, Files.getPosixFilePermissions(untouched));
    }

    @Test
    public void siblingFilesShareTheBaseName() throws Exception {
        File dir = Files.createTempDirectory("parts").toFile();
        for (String name : new String[]{"guide.z02", "guide.zip", "guide.z01", "other.zip"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // other.zip sits in the same directory but must be left out, and the result comes back
        // sorted by name: z01, then z02, then zip.
        File[] parts = AppUtils.findSiblingFiles(new File(dir, "guide.zip"));
        assertEquals(Arrays.asList("guide.z01", "guide.z02", "guide.zip"),
                Arrays.stream(parts).map(File::getName).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void usageEventsBecomeBundles() {
        ArrayList<UsageEvent> events = new ArrayList<>();
        events.add(new UsageEvent(1, 1000L));
        events.add(new UsageEvent(2, 2000L));
        ArrayList<Bundle> bundles = AppUtils.toEventBundles(events);
        assertEquals(2, bundles.size());
        // The list keeps input order, so index 1 holds the second event, type 2 at 2000.
        assertEquals(2, bundles.get(1).getInt("event_type"));
        assertEquals(2000L, bundles.get(1).getLong("event_timestamp"));
    }
}
