/*
 * Thin subclass of Glide's recyclable buffered stream, built from the app's array pool.
 */
package imagestream;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.InputStream;

import app.ui.ArrayPool;

/** A buffered stream with mark/reset over any stream, its buffer taken from the pool. */
public class RewindableInputStream extends RecyclableBufferedInputStream {

    public RewindableInputStream(InputStream in, ArrayPool pool) {
        // Glide's stream supplies the buffering and the mark/reset behaviour.
        super(in, pool);
    }
}
