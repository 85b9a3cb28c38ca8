/*
 * Wraps received content in a ContentInfoWrapper so it travels as one ContentPayload object.
 */
package app.viewcore;

import app.compat.ContentInfoWrapper;

/** Content received by a view (paste, drop, keyboard image). */
public class ContentPayload {

    public final ContentInfoWrapper content;

    public ContentPayload(ContentInfoWrapper content) {
        this.content = content;
    }
}
