/*
 * Pairs an image source with a connection spec, both fixed at construction; the spec is exposed
 * only as an Object.
 */
package app.transport;

import app.io.ImageSource;

/** A connection reading from an image source with its connection spec. */
public class SourceConnection {

    public final ImageSource source;
    public final Object spec;

    public SourceConnection(ImageSource source, app.security.SecureStoreOrDownload spec) {
        this.source = source;
        this.spec = spec;
    }
}
