/*
 * Collects camera2 capture-request options, each keyed by its own request key, for a caller to
 * apply to a capture request later.
 */
package app.capture;

import android.hardware.camera2.CaptureRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Options added to a camera capture request. */
public class RequestOptionsBuilder {

    public final Map<CaptureRequest.Key<?>, Object> options = new LinkedHashMap<>();

    /**
     * The generic type ties each value to its key's type; a repeated key replaces its value but
     * keeps its first place in the insertion-ordered map.
     */
    public <T> RequestOptionsBuilder setOption(CaptureRequest.Key<T> key, T value) {
        options.put(key, value);
        return this;
    }
}
