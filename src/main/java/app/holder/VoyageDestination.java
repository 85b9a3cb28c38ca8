/*
 * A plain result holder filled in by its caller; a fresh instance has a null guideSku and
 * travelType 0.
 */
package app.holder;

/** A guide destination of the main trip found near a position (BoundingBox.findDestinationNear). */
public class VoyageDestination {

    /** The destination's guide SKU; null when no destination was found. */
    public String guideSku;
    /** The trip role's travel type. */
    public int travelType;

    public VoyageDestination() {
    }
}
