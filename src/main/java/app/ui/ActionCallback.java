/*
 * Carries the owner and kind of a finished step. onComplete unwraps the owner to reach the expense
 * form and finishes its save unless the fragment is detached.
 */
package app.ui;

import app.dispatch3.MultiTypeHandler;

import app.expenseform.ExpenseFormFragment;

import fragments.FragmentUtils;

/**
 * Completion of a step started by a screen task. Kind 1: the expense form's picture upload
 * (owner: the form's MultiTypeHandler) ended; the save is finished either way, the expense
 * being stored already.
 */
public class ActionCallback {

    public final Object owner;
    public final int kind;

    public ActionCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    /** Called on the main thread when the step ended. */
    public void onComplete(boolean success) {
        // success and kind are not consulted. The owner must be a MultiTypeHandler whose target is
        // an ExpenseFormFragment, or the casts throw.
        ExpenseFormFragment fragment = (ExpenseFormFragment) ((MultiTypeHandler) owner).target;
        if (!FragmentUtils.isDetached(fragment)) {
            ExpenseFormFragment.finishSave(fragment);
        }
    }
}
