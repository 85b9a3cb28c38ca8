package ui;

/** A request whose progress indicator is shown while it runs. */
public interface VisibilityCallback {

    /** The request was cancelled. */
    void cancelRequest();

    /** The request failed; returns true when the failure was handled. */
    boolean onFailure();
}
