/*
 * A single-method source of an object, returned as Object for the caller to cast.
 */
package app.supply;

/** Supplies an instance. */
public interface InstanceSupplier {

    Object provide();
}
