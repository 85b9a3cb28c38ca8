/*
 * Asks for the media-read permission given by MiscUtils through a launcher the caller supplies.
 */
package helpers;

import launcher.ResultLauncher;
import misc.MiscUtils;

/** Permission requests. */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /** Asks for the permission to read the user's pictures through a RequestPermission launcher. */
    public static void requestPermission(ResultLauncher launcher) {
        // The permission string comes from MiscUtils.mediaPermission.
        launcher.launch(MiscUtils.mediaPermission());
    }
}
