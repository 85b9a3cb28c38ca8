package app.imageload;

import ui.ImageCallback;

/** An image-load outcome listener (onImageLoaded / onImageFailed, as ui.ImageCallback). */
public interface ImageLoadListener extends ImageCallback {
}
