/*
 * Not instantiable; its only factory wraps a field name, an optional file name and a body in an
 * immutable Part without validating them.
 */
package app.net;

import network.TextBody;

/** Parts of a multipart/form-data body. */
public final class MultipartBuilder {

    private MultipartBuilder() {
    }

    /** One form field: its name, an optional file name, and its content. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final TextBody body;

        public Part(String name, String fileName, TextBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }
    }

    /** A form field named {@code name}; fileName null sends it as a plain field. */
    public static Part formField(String name, String fileName, TextBody body) {
        // Nothing is checked here: a null name or body is stored as given and only shows up when
        // the part is used.
        return new Part(name, fileName, body);
    }
}
