/*
 * Wraps a clickable label and a spinner in one frame and runs one form task per click: validate,
 * prepare, background work, then the result. The two task types are adapted to one private Steps
 * interface, so start() need not know which was set. While a run is under way, the spinner
 * replaces the label and further starts are refused. runId makes sure only the newest run that was
 * not stopped delivers its result.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.forms.FormSubmitTask;

import tasks.EventBus;
import tasks.TaskCallback;

/**
 * A button that runs a task and shows a spinner while it runs. Its first child (the button's
 * label, e.g. validateBtn) is what the user clicks; a disabled label can't start the task. On
 * click the task is validated on the main thread, then prepared, its work runs on a background
 * thread and its result is handed back on the main thread.
 */
public class WaitingButton extends FrameLayout {

    /** The steps of a waiting task, whatever its vocabulary. */
    private interface Steps {
        /**
         * Returning false refuses the run before anything changes.
         */
        boolean validate();

        void prepare();

        Object work();

        void finish(Object result);
    }

    private Steps steps;
    private ProgressBar progressBar;
    private View label;
    /** Bumped by stopWaiting and each run, so the result of a stopped run is dropped. */
    private int runId;
    private boolean waiting;

    public WaitingButton(Context context) {
        super(context);
    }

    public WaitingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With no child, the frame itself takes the clicks. onFinishInflate runs only for views
        // built from layout XML, so label stays null for a view built in code.
        label = getChildCount() > 0 ? getChildAt(0) : this;
        label.setOnClickListener(v -> start());
        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        // The spinner is added last, so it is drawn over the label, centred and 28 dp square.
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
    }

    /** Form task with validateInput / disableInput / doInBackground / handleResponse. */
    public void setWaitingTask(final TaskCallback task) {
        steps = task == null ? null : new Steps() {
            @Override
            public boolean validate() {
                return task.validateInput();
            }

            @Override
            public void prepare() {
                task.disableInput();
            }

            @Override
            public Object work() {
                return task.doInBackground();
            }

            @Override
            public void finish(Object result) {
                task.handleResponse(result);
            }
        };
        // Without inflation nothing listens for clicks yet, so the frame starts the task itself.
        if (label == null) {
            setOnClickListener(v -> start());
        }
    }

    /** Form task with validate / execute / onResult. */
    public void setWaitingTask(final FormSubmitTask task) {
        steps = task == null ? null : new Steps() {
            @Override
            public boolean validate() {
                return task.validate();
            }

            // FormSubmitTask has no input-disabling step, so prepare does nothing.
            @Override
            public void prepare() {
            }

            @Override
            public Object work() {
                return task.execute();
            }

            @Override
            public void finish(Object result) {
                task.onResult(result);
            }
        };
        if (label == null) {
            setOnClickListener(v -> start());
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    /** Runs the task as a click would. */
    public void start() {
        final Steps current = steps;
        // isEnabled is the frame's own state. validate runs last, so a refused start calls no
        // validation, and a failed validation leaves the button unchanged.
        if (current == null || waiting || !isEnabled() || !current.validate()) {
            return;
        }
        current.prepare();
        // Each run gets a new id; the callback below compares it with runId when the result comes
        // back.
        final int id = ++runId;
        showWaiting(true);
        EventBus.executeInBackground(() -> {
            Object result;
            try {
                result = current.work();
            } catch (RuntimeException e) {
                // A RuntimeException in the work becomes a null result, so finish must accept
                // null.
                result = null;
            }
            final Object finalResult = result;
            EventBus.runOnMain(() -> {
                // stopWaiting or a newer run has changed runId. E.g. run 1 starts, stopWaiting
                // makes runId 2, run 1's result is dropped, and the next start gets id 3.
                if (id != runId) {
                    return;
                }
                showWaiting(false);
                current.finish(finalResult);
            });
        });
    }

    /** Stops showing the spinner; the result of a run still under way is dropped. */
    public void stopWaiting() {
        // Since waiting turns false, start can run again while the stopped work is still running
        // in the background.
        runId++;
        showWaiting(false);
    }

    private void showWaiting(boolean show) {
        waiting = show;
        if (progressBar != null) {
            progressBar.setVisibility(show ? VISIBLE : GONE);
        }
        if (label != null && label != this) {
            // INVISIBLE rather than GONE, so the label still holds the frame's size while the
            // spinner shows. When the frame is its own label, it is not hidden.
            label.setVisibility(show ? INVISIBLE : VISIBLE);
        }
    }
}
