/*
 * Enum of the ways a weather location can be given. Coordinates are the only way defined.
 */
package weather;

/** How a weather location is given. */
public enum LocationMode {
    LOCATION_COORDINATE
}
