/*
 * An image view that calls its ImageCallback's onImageLoaded once for each non-null bitmap or
 * drawable set on it. Null images, and any image set while no callback is present, go unnoticed.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import ui.ImageCallback;

/** An image view that tells its callback when an image has been set on it. */
public class ImageViewWithCallBack extends AppCompatImageView {

    public ImageCallback callback;

    public ImageViewWithCallBack(Context context) {
        super(context);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageCallBack(ImageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // ImageView passes the bitmap on to setImageDrawable: the callback hears of it once, here.
        ImageCallback held = callback;
        // The callback is cleared during the super call so the nested setImageDrawable does not
        // also fire, then restored before the single notification below.
        callback = null;
        super.setImageBitmap(bitmap);
        callback = held;
        if (bitmap != null && callback != null) {
            callback.onImageLoaded();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && callback != null) {
            callback.onImageLoaded();
        }
    }
}
