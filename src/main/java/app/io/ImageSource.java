/*
 * Yields a stream of image bytes and fails with IOException when it can't open one.
 */
package app.io;

/** A source of image bytes. */
public interface ImageSource {

    java.io.InputStream open() throws java.io.IOException;
}
