/*
 * Image card holder with an owner reference.
 */
package holders;

import android.view.View;

import androidx.annotation.NonNull;

/** A activity card of a list (layout holder_image_card). */
public class ActivityHolder extends ImageHolder {
    /** The screen that this holder's view belongs to. */
    public Object owner;

    public ActivityHolder(@NonNull View itemView) {
        super(itemView);
    }
}
