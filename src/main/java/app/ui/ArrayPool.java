package app.ui;

/** Pool of byte arrays that image readers borrow buffers from (Glide's array pool). */
public interface ArrayPool extends com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool {
}
