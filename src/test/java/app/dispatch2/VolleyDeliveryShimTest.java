/*
 * Uses ActionDispatcher, built over a main-looper Handler, as a Volley response delivery.
 * postResponse marks the request delivered at once but only runs the listener and the follow-up
 * Runnable when the looper is idled, listener first. An error response reaches the error listener,
 * and a null Runnable is accepted.
 */
package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ActionDispatcher kind 13 delivers Volley responses on its handler, as ExecutorDelivery does. */
@RunWith(RobolectricTestRunner.class)
public class VolleyDeliveryShimTest {

    @Test
    public void responsesDeliveredOnTheHandler() {
        // Both listeners append tagged strings, so the order and the path taken show in one list.
        List<String> heard = new ArrayList<>();
        Request<String> request = new StringRequest(Request.Method.GET, "https://backend.example/x",
                body -> heard.add("ok " + body), error -> heard.add("error " + error.getMessage()));
        ActionDispatcher delivery = new ActionDispatcher(new Handler(Looper.getMainLooper()));
        delivery.postResponse(request, Response.success("hi", null), () -> heard.add("after"));
        assertTrue(request.hasHadResponseDelivered());
        // Nothing has run yet, because delivery is only posted to the handler.
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        // The success listener gets the body, and the Runnable runs after it.
        assertEquals(List.of("ok hi", "after"), heard);

        Request<String> failing = new StringRequest(Request.Method.GET, "https://backend.example/y",
                body -> heard.add("ok " + body), error -> heard.add("error " + error.getMessage()));
        delivery.postResponse(failing, Response.error(new VolleyError("down")), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 follows the two entries from the first request; the error listener received the
        // VolleyError message.
        assertEquals("error down", heard.get(2));
    }
}
