package metadata;

/**
 * A rating of a media item: style 1 heart, 2 thumb up/down, 3-5 stars (the style is the number of
 * stars), 6 percentage; value is negative when unrated. platformRating caches the
 * android.media.Rating made from it.
 */
public class RatingValue {

    public final int style;
    public final float value;
    public Object platformRating;

    public RatingValue(int style, float value) {
        this.style = style;
        this.value = value;
    }

    public boolean isRated() {
        return value >= 0.0f;
    }

    /** Number of stars for a star style, -1 for other styles or when unrated. */
    public float getStarRating() {
        if ((style == 3 || style == 4 || style == 5) && isRated()) {
            return value;
        }
        return -1.0f;
    }
}
