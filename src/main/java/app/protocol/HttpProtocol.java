/*
 * Lists the two HTTP versions, 1.0 and 1.1, that a status line can carry.
 */
package app.protocol;

/** HTTP protocol versions of a status line. */
public enum HttpProtocol {
    HTTP_1_0,
    HTTP_1_1
}
