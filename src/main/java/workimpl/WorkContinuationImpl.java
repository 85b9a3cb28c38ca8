/*
 * Wraps androidx.work's internal WorkContinuationImpl, so chains can be built from the app's
 * WorkManagerImpl and from other wrappers. The constructor unwraps each parent to its inner
 * continuation and builds the inner continuation at once. enqueue only forwards to it.
 */
package workimpl;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Operation;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of unique work: the given requests under one unique name and policy, after the
 * parents if any. enqueue() hands it to androidx.work's WorkContinuationImpl.
 */
public class WorkContinuationImpl {

    private final androidx.work.impl.WorkContinuationImpl continuation;

    public WorkContinuationImpl(WorkManagerImpl workManager, String name, ExistingWorkPolicy policy,
                                List<? extends WorkRequest> work, List<WorkContinuationImpl> parents) {
        // With no parents, the list stays null instead of empty, and the inner continuation
        // receives that null unchanged.
        List<androidx.work.impl.WorkContinuationImpl> realParents = null;
        if (parents != null) {
            realParents = new ArrayList<>();
            for (WorkContinuationImpl parent : parents) {
                // The parents keep their given order.
                realParents.add(parent.continuation);
            }
        }
        continuation = new androidx.work.impl.WorkContinuationImpl(workManager.getWorkManager(), name, policy,
                work, realParents);
    }

    public Operation enqueue() {
        return continuation.enqueue();
    }
}
