/*
 * An empty service with a public no-argument constructor, so Registry.get can create it on demand.
 */
package registry;

/** The app's optional-feature service, kept in the {@link Registry}. */
public class Feature {

    public Feature() {
    }
}
