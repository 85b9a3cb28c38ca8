/*
 * Checks that GuideUtils queues the trip sync and the main download as unique WorkManager work, so
 * a repeated call either keeps the queued request or replaces it. The pending helper lists the
 * unfinished work under a unique name, and the tests compare work ids to tell a kept request from
 * a new one.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velbevik.workers.BaseWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** Trips: the trip sync and main download are unique work, kept or replaced as asked. */
@RunWith(RobolectricTestRunner.class)
public class GuideUtilsTripSyncTest {

    private static List<WorkInfo> pending(String uniqueName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get().stream()
                .filter(info -> !info.getState().isFinished()).collect(Collectors.toList());
    }

    @Test
    public void travelSyncKeepsOrReplacesTheOneQueuedRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The unique work name is built here from GuideUtils' class name and the two ids, matching
        // the name scheduleTravelSync is expected to use.
        String name = GuideUtils.class.getName() + "::2009_2001";
        GuideUtils.scheduleTravelSync(true, true, false, false, false, false, false, context);
        UUID first = pending(name).get(0).getId();
        // A second identical call must keep the first request, so its id is still the only one
        // pending.
        GuideUtils.scheduleTravelSync(true, true, false, false, false, false, false, context);
        assertEquals(List.of(first), pending(name).stream().map(WorkInfo::getId).collect(Collectors.toList()));

        // scheduleTripSync with true must replace the pending request under the same name with a
        // new one tagged for TravelWorker.
        GuideUtils.scheduleTripSync(context, true);
        List<WorkInfo> now = pending(name);
        assertEquals(1, now.size());
        assertNotEquals(first, now.get(0).getId());
        assertTrue(now.get(0).getTags().contains(BaseWorker.tagFor(com.velbevik.workers.travel.TravelWorker.class, 2009)));
    }

    @Test
    public void mainDownloadReplacesOnlyWhenAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = BaseWorker.getUniqueName(context, com.velbevik.workers.app.DownloadWorker.class, "main_loader");
        GuideUtils.startMainDownload(context, false);
        UUID first = pending(name).get(0).getId();
        GuideUtils.startMainDownload(context, false);
        assertEquals(first, pending(name).get(0).getId());
        // Calling twice with false leaves the first id queued; only true replaces it, still with a
        // single pending request.
        GuideUtils.startMainDownload(context, true);
        assertEquals(1, pending(name).size());
        assertNotEquals(first, pending(name).get(0).getId());
    }
}
