/*
 * A checked exception that only wraps the cause it is given.
 */
package camera;

/** A camera could not be queried. */
public class CameraAccessError extends Exception {
    public CameraAccessError(Throwable cause) {
        super(cause);
    }
}
