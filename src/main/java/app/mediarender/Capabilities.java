/*
 * ORs the four fields together, so each must use its own bits; values that overlap would merge and
 * could no longer be told apart.
 */
package app.mediarender;

/** A renderer's capabilities packed into one int (flag fields OR-ed together). */
public final class Capabilities {

    private Capabilities() {
    }

    public static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareAcceleration) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareAcceleration;
    }
}
