/*
 * A SyncTask whose running state comes from the report task's target. The sync counts as running
 * only while that target is a Fragment that FragmentUtils does not report as detached.
 */
package expenses;

import androidx.fragment.app.Fragment;

import app.dispatch2.ActionDispatcher;
import fragments.FragmentUtils;
import task.SyncTask;

/**
 * The expense sync of a report task (kind 0): it runs while the report's screen (the task's
 * target fragment) is still attached.
 */
public class ExpenseSyncCallback implements SyncTask {

    private final ActionDispatcher task;
    private final int kind;

    public ExpenseSyncCallback(ActionDispatcher task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public boolean isRunning() {
        Object target = task.target;
        // A null target, or one that is not a Fragment, makes isRunning false.
        return target instanceof Fragment && !FragmentUtils.isDetached((Fragment) target);
    }
}
