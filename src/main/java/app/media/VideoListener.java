package app.media;

/** Told how a video (e.g. the splash video) ended. */
public interface VideoListener {

    /** The video played to its end. */
    void onCompleted();

    /** The video could not be played. */
    void onFailed();
}
