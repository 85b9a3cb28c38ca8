/*
 * A mutable holder whose delegate starts null until callers assign it.
 */
package source;

/** Wraps a source. */
public class SourceWrapper implements ValueSource {

    public ValueSource delegate;

    public SourceWrapper() {
    }
}
