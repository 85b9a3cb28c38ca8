/*
 * One-method listener interface; the caller and the implementer agree on what each code means.
 */
package callbacks;

import java.io.Serializable;

/** Receives a result code with an optional payload. */
public interface ResultCallback {

    void onResult(int code, Serializable payload);
}
