/*
 * Pairs an image source with a connection spec; both fields are untyped and can be reassigned.
 */
package app.channel;

/** What a connection is made of: its image source and its connection spec. */
public class ConnectionParts {

    public Object source;
    public Object spec;

    public ConnectionParts(Object source, Object spec) {
        this.source = source;
        this.spec = spec;
    }
}
