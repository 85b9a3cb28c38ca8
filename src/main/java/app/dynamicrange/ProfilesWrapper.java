/*
 * Holds a camera's DynamicRangeProfiles object so it can be passed around as one value.
 */
package app.dynamicrange;

import android.hardware.camera2.params.DynamicRangeProfiles;

/** A camera's dynamic range profiles (API 33+). */
public class ProfilesWrapper {

    public final DynamicRangeProfiles profiles;

    public ProfilesWrapper(DynamicRangeProfiles profiles) {
        this.profiles = profiles;
    }
}
