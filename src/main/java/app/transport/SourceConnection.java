package app.transport;

import app.io.ImageSource;

/** A connection reading from an image source with its connection spec. */
public class SourceConnection {

    public final ImageSource source;
    public final Object spec;

    public SourceConnection(ImageSource source, io.grpc.okhttp.internal.f_2 spec) {
        this.source = source;
        this.spec = spec;
    }
}
