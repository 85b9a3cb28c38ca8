/*
 * Holds one trip item's header data and reloads its picture. reloadImage downloads the image URL
 * on a background thread through EventBus. Back on the main thread, it puts the bitmap into the
 * view held by imageViews.second, but only if that view still carries the caller's tag.
 */
package app.tripdetails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.holder.PairHolder;
import app.util5.TaggedHandler;
import com.velbevik.view.component.ImageViewWithCallBack;
import tasks.EventBus;

/**
 * A trip item's header: its id, picture variant and picture URL, and its image views
 * (first: the placeholder, second: the image handler).
 */
public class TripDetails {

    public int itemId;
    public int variant;
    public String imageUrl;
    public PairHolder imageViews;

    /** Loads the picture again into the image view tagged with {@code tag} (still the same item). */
    public void reloadImage(final String tag) {
        // Read once, so the background download uses the URL current at call time even if imageUrl
        // changes later.
        final String url = imageUrl;
        if (url == null || imageViews == null) {
            return;
        }
        EventBus.executeInBackground(() -> {
            final Bitmap loaded = download(url);
            EventBus.runOnMain(() -> {
                ImageViewWithCallBack view = (ImageViewWithCallBack) ((TaggedHandler) imageViews.second).target;
                // The tag check drops the bitmap when the view was reused for another item
                // meanwhile; a failed download (null) leaves the current image in place.
                if (loaded != null && view != null && tag.equals(view.getTag())) {
                    view.setImageBitmap(loaded);
                }
            });
        });
    }

    /** The picture at url (its host as the settings route it); null when it cannot be had. Off the main thread. */
    public static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            // Any failure, such as a bad URL, a network error or an HTTP error status raised by
            // getInputStream, returns null; the connection is disconnected in finally either way.
            connection = (HttpURLConnection) new URL(config.ApiConfig.route(url)).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True when the item has no picture to show (no image url). */
    public boolean shouldHideImage() {
        // A URL of only spaces also counts as no picture.
        return imageUrl == null || imageUrl.trim().isEmpty();
    }
}
