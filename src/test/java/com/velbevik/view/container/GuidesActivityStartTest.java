/*
 * Launches GuidesActivity as the launcher would and saves a PNG of the screen it shows. If the
 * start.link system property is set, the launch is a VIEW intent carrying that link. Once the main
 * looper has settled, the view to draw is the activity's decor view, unless a DialogFragment is
 * showing, in which case that dialog's window is drawn instead. The chosen view is measured and
 * laid out at a fixed size, drawn into an ARGB bitmap and written out as a PNG. The asserts then
 * require the activity to be still open, counted once, and the file to be non-empty.
 */
package com.velbevik.view.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.StubBackend;

/**
 * The start: runs the launcher under Robolectric, with the link of -Dstart.link if given, and saves
 * a PNG of what it shows to -Dstart.png (target/start.png by default). The server from stubs/ is up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuidesActivityStartTest {

    @Test
    public void launcherStartsAndShowsItsScreen() throws Exception {
        StubBackend.start();
        // Server and network state must be set before the activity is built, because setup() runs
        // create, start and resume straight away.
        StubBackend.online(RuntimeEnvironment.getApplication());
        // -Dstart.exactAlarmsAllowed=true: a device that has allowed exact alarms, so no question at the start.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(Boolean.getBoolean("start.exactAlarmsAllowed"));
        String link = System.getProperty("start.link", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidesActivity.class);
        // An empty link gives a plain launch with no action and no data.
        if (!link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The 720 by 1280 pixel fallback equals 360 by 640 dp at xhdpi's factor of 2. It is used
        // when the decor view reports a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        // A dialog that the link opened is a window of its own, on top: that is what shows.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                root = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                System.out.println("start: showing " + fragment.getClass().getName());
            }
        }
        // EXACTLY specs force the chosen size, so the layout and the bitmap have the same
        // dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "");
        // The default path is relative to the working directory. mkdirs creates the parent folder
        // so the stream can open.
        File out = new File(png.isEmpty() ? "target/start.png" : png).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        assertFalse(activity.isFinishing());
        // The static instanceCount of GuidesActivity must read 1 after this single launch.
        assertEquals(1, GuidesActivity.instanceCount);
        assertTrue(out.length() > 0);
    }
}
