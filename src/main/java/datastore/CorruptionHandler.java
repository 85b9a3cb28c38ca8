/*
 * Callback that turns a corruption error into replacement data, or rethrows it.
 */
package datastore;

/** Decides what replaces the data of a corrupt file; the result is written back as the data. */
public interface CorruptionHandler {

    Object handleCorruption(CorruptionError error) throws CorruptionError;
}
