/*
 * Immutable request details; EMPTY is one shared instance with both fields null, so it can be
 * checked by identity.
 */
package app.media;

import android.net.Uri;

/** How a media entry was requested; empty for local files. */
public final class RequestInfo {

    public static final RequestInfo EMPTY = new RequestInfo(null, null);

    public final Uri mediaUri;
    public final String searchQuery;

    public RequestInfo(Uri mediaUri, String searchQuery) {
        this.mediaUri = mediaUri;
        this.searchQuery = searchQuery;
    }
}
