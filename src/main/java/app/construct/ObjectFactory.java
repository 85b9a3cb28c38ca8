/*
 * A single-method interface for something that constructs and returns an object.
 */
package app.construct;

/** Makes a new object. */
public interface ObjectFactory {

    Object construct();
}
