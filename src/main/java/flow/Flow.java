/*
 * A single-method receiver that is handed each value of a stream, untyped.
 */
package flow;

/** A receiver of a stream of values. */
public interface Flow {
    void emit(Object value);
}
