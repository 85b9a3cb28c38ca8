/*
 * A button with a busy state tracked in loading. startLoading saves the current text as label,
 * disables the button and shows an ellipsis; resetLoading restores the text and re-enables it.
 * setTask wires clicks to a tasks.BackgroundTask through BackgroundTaskRunner. The task's
 * completion callback calls endLoading, which respects autoEndLoading. resetLoading always ends
 * the busy state and turns auto-end back on.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows it is busy: while loading it is disabled and shows "…" instead of its
 * label. With auto-end on (the default), a click-started load ends on the next resetLoading or
 * when the task's result is shown; with auto-end off, it stays loading until resetLoading.
 */
public class LoadingButton extends AppCompatButton {

    /**
     * Every resetLoading sets this back to true, so turning auto-end off lasts for one load only.
     */
    private boolean autoEndLoading = true;
    private boolean loading;
    private CharSequence label;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAutoEndLoading(boolean autoEnd) {
        autoEndLoading = autoEnd;
    }

    public boolean isAutoEndLoading() {
        return autoEndLoading;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows the busy state. */
    public void startLoading() {
        // A second start is ignored, so label keeps the real text and never saves the ellipsis.
        if (loading) {
            return;
        }
        loading = true;
        label = getText();
        setEnabled(false);
        super.setText("\u2026", BufferType.NORMAL);
    }

    /** Ends the busy state when auto-end is on. */
    public void endLoading() {
        if (autoEndLoading) {
            resetLoading();
        }
    }

    /** Leaves the busy state, whatever auto-end says, and restores the label. */
    public void resetLoading() {
        if (!loading) {
            return;
        }
        loading = false;
        setEnabled(true);
        super.setText(label, BufferType.NORMAL);
        // Because auto-end is turned back on here, setAutoEndLoading(false) must be called again
        // before each load that should outlast its task.
        autoEndLoading = true;
    }

    /**
     * Runs the task on each click: the button loads while it runs and, with auto-end on, stops
     * loading once the result is handled; afterResult (may be null) runs after that.
     */
    public void setTask(final tasks.BackgroundTask task, final Runnable afterResult) {
        setOnClickListener(v -> {
            // Clicks during a load are dropped, so the task never runs twice at once from this
            // button.
            if (loading) {
                return;
            }
            startLoading();
            // The busy state starts before the task is handed over. The callback runs endLoading
            // first and afterResult second.
            boolean started = tasks.BackgroundTaskRunner.execute(task, () -> {
                endLoading();
                if (afterResult != null) {
                    afterResult.run();
                }
            });
            // When the runner reports the task was not started, the busy state is undone at once,
            // even with auto-end off.
            if (!started) {
                resetLoading();
            }
        });
    }
}
