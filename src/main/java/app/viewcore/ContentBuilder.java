/*
 * Collects a link URI, extras and flags, and build then yields the ContentPayload.
 */
package app.viewcore;

import android.net.Uri;
import android.os.Bundle;

/** Builds a ContentPayload. */
public interface ContentBuilder {

    ContentPayload build();

    void setLinkUri(Uri uri);

    void setExtras(Bundle extras);

    void setFlags(int flags);
}
