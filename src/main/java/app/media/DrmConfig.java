/*
 * Copies a DrmBuilder's scheme and license URI when built; later changes to the builder don't
 * reach it.
 */
package app.media;

import android.net.Uri;

import java.util.UUID;

/** A media entry's DRM setup. */
public final class DrmConfig {

    public final UUID schemeId;
    public final Uri licenseUri;

    public DrmConfig(DrmBuilder builder) {
        this.schemeId = builder.schemeId;
        this.licenseUri = builder.licenseUri;
    }
}
