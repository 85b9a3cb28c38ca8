/*
 * Eleven route-step kinds; adding a constant in the middle shifts every later ordinal.
 */
package app.navigation;

/** The kinds of route step a navigation instruction describes. */
public enum Maneuver {
    HEAD,
    CONTINUE,
    RIGHT,
    LEFT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    ENTER,
    EXIT,
    STOP,
    TAKEMETRO,
    TRANSIT
}
