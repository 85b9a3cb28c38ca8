/*
 * A mutable holder for one image view, so the view can be swapped or cleared after creation.
 */
package app.imageholder;

import androidx.appcompat.widget.AppCompatImageView;

/** The image view whose load outcome is handled. */
public class ImageLoadHolder {

    public AppCompatImageView imageView;

    public ImageLoadHolder(AppCompatImageView imageView) {
        this.imageView = imageView;
    }
}
