/*
 * Calls MultiTypeHandler's onImageLoaded and onImageFailed directly for several target kinds and
 * checks the views or flags each one changes. The views are built on the application context and
 * never attached. In the last case a failure leads to a real download from a local HTTP server
 * instead of a fallback picture.
 */
package app.dispatch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.acis.guides.R;
import com.sun.net.httpserver.HttpServer;
import com.velbevik.view.component.AirLineImageView;
import com.velbevik.view.component.ImageViewWithCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import app.destination.ViewHolderRef;
import app.holder.PairHolder;
import app.imageholder.ImageLoadHolder;
import app.loading.LoadingViews;
import app.tripdetails.TripDetails;
import app.util5.TaggedHandler;
import app.widget.FlagHolder;
import testsupport.Db;

/** MultiTypeHandler image callbacks (kinds 5, 6, 8, 14, 15, default): content or fallback shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiTypeHandlerImagesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void viewsShowContentOrFallback() {
        // The image starts GONE and holding a bitmap, so the checks show that kind 5 reveals it
        // and clears the bitmap.
        AppCompatImageView plain = new AppCompatImageView(context);
        plain.setImageBitmap(bitmap());
        plain.setVisibility(View.GONE);
        // Kind 5 reports the failure as not handled.
        assertFalse(new MultiTypeHandler(new ImageLoadHolder(plain), 5).onImageFailed());
        assertEquals(View.VISIBLE, plain.getVisibility());
        assertEquals(null, ((android.graphics.drawable.BitmapDrawable) plain.getDrawable()).getBitmap());

        FlagHolder flag = new FlagHolder();
        // Kind 6 mirrors the outcome into the holder's active flag: set on load, cleared on
        // failure.
        new MultiTypeHandler(flag, 6).onImageLoaded();
        assertTrue(flag.active);
        new MultiTypeHandler(flag, 6).onImageFailed();
        assertFalse(flag.active);

        AirLineImageView logo = new AirLineImageView(context);
        logo.setImageBitmap(bitmap());
        // Kind 14 records failure in the logo's loadFailed flag, and the next successful load
        // clears it.
        new MultiTypeHandler(logo, 14).onImageFailed();
        assertTrue(logo.loadFailed);
        new MultiTypeHandler(logo, 14).onImageLoaded();
        assertFalse(logo.loadFailed);

        LoadingViews views = new LoadingViews(new View(context), new View(context));
        new MultiTypeHandler(views, 15).onImageFailed();
        assertEquals(View.GONE, views.contentView.getVisibility());
        assertEquals(View.VISIBLE, views.fallbackView.getVisibility());
        new MultiTypeHandler(views, 15).onImageLoaded();
        assertEquals(View.VISIBLE, views.contentView.getVisibility());
        // After a load the fallback becomes INVISIBLE rather than GONE, while the content becomes
        // VISIBLE again.
        assertEquals(View.INVISIBLE, views.fallbackView.getVisibility());

        ImageViewWithCallBack row = new ImageViewWithCallBack(context);
        row.setVisibility(View.GONE);
        // Kind 0 falls to the default branch and reaches the row through ViewHolderRef and
        // TaggedHandler, revealing it with the default background.
        new MultiTypeHandler(new ViewHolderRef(new TaggedHandler(row, 0)), 0).onImageFailed();
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(R.drawable.default_destination_bkg, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tripItemPictureDownloadedOnceAgain() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger requests = new AtomicInteger();
        // Binding port 0 picks a free port; each request to /trip.png is counted and answered with
        // the PNG bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/trip.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            ImageViewWithCallBack view = new ImageViewWithCallBack(context);
            TripDetails details = new TripDetails();
            details.itemId = 42;
            details.variant = 3;
            details.imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/trip.png";
            // Only the second slot of the pair carries a view, and the download targets that view.
            details.imageViews = new PairHolder(null, new TaggedHandler(view, 0));
            assertFalse(new MultiTypeHandler(details, 8).onImageFailed());
            // The tag is built from itemId 42 and variant 3, giving loaded_42_3.
            assertEquals("loaded_42_3", view.getTag());
            // Waits for the downloaded picture to be set on the view.
            assertTrue(Db.await(() -> view.getDrawable() != null));
            new MultiTypeHandler(details, 8).onImageFailed();
            // Gives any second request time to reach the server before the count is read.
            Thread.sleep(200);
            // A second failure of the same item does not start another download.
            assertEquals(1, requests.get());
        } finally {
            // Stopped in finally so the server thread ends even when an assertion fails.
            server.stop(0);
        }
    }
}
