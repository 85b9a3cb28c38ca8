package loading;

/** Told how a picture load goes: started, ended or failed, cleared; and when its panel opens or closes. */
public interface LoadListener {

    /** The load started: show the progress. */
    void showProgress();

    /** The load ended without a picture: show the placeholder. Returns true when it handled the picture itself. */
    boolean updateView();

    /** The request was cleared (the row is reused). */
    void onLoadCleared();

    /** The panel showing the picture was opened. */
    void onOpened();

    /** The panel showing the picture was closed. */
    void onClosed();
}
