/*
 * A wrapper holding a ValueSource. Java serialization succeeds only when the delegate is itself
 * serializable or null.
 */
package source;

import java.io.Serializable;

/** Wraps a serializable source, keeping it serializable. */
public class SerializableSourceWrapper implements ValueSource, Serializable {

    private static final long serialVersionUID = 1L;

    public final ValueSource delegate;

    public SerializableSourceWrapper(ValueSource delegate) {
        this.delegate = delegate;
    }
}
