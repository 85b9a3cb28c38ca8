package imageparse;

import com.bumptech.glide.load.ImageHeaderParser;

/** Reads an image's type and EXIF orientation from its header (Glide's header parser). */
public interface ImageParser extends ImageHeaderParser {
}
