/*
 * Both fields start null; set them before building a DrmConfig.
 */
package app.media;

import android.net.Uri;

import java.util.UUID;

/** Builds a media entry's DRM setup: none by default. */
public class DrmBuilder {

    public UUID schemeId;
    public Uri licenseUri;
}
