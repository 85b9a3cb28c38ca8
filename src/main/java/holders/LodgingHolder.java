/*
 * Image card holder with nothing beyond the base class.
 */
package holders;

import android.view.View;

import androidx.annotation.NonNull;

/** A lodging card of a list (layout holder_image_card). */
public class LodgingHolder extends ImageHolder {

    public LodgingHolder(@NonNull View itemView) {
        super(itemView);
    }
}
