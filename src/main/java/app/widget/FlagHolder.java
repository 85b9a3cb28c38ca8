/*
 * Holds one mutable flag that an image load sets; it starts false.
 */
package app.widget;

/** A flag set by an image load (true once loaded). */
public class FlagHolder {

    public boolean active;
}
