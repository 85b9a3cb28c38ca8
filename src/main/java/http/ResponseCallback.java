/*
 * Callback for a finished download, giving either the saved path or the error.
 */
package http;

/** Result of a file download. */
public interface ResponseCallback {

    /** The file is saved at path. */
    void onSuccess(String path);

    void onFailure(Exception error);
}
